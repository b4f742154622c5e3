/*
 * Carries a status text from the application to the splash preloader, which shows it in the status
 * label.
 */
package com.ht.utilities.controllers.splashscreen;

import javafx.application.Preloader;

public class StringNotification implements Preloader.PreloaderNotification {

    private final String message;

    public StringNotification(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
