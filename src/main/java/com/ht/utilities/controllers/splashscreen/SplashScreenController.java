/*
 * JavaFX controller for the splash screen layout, with setters the preloader uses to update the
 * version label, the status label and the progress bar.
 */
package com.ht.utilities.controllers.splashscreen;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressBar;
import javafx.scene.layout.AnchorPane;

public class SplashScreenController implements Initializable {

    // Handles
    @FXML
    public AnchorPane SplashScreenAP;
    /**
     * FXMLLoader injects public fields by fx:id even without the annotation.
     */
    public AnchorPane DPIAwareAP;
    public Label mVersionLb;
    public Label mStatusLb;
    public ProgressBar mProgress;


    /**
     * Constructor.
     * Can't contain any call of GUI components.
     */
    public SplashScreenController() {

    }

    /**
     * Runs after injection and clears both labels and the bar, so no placeholder content shows
     * before the first update.
     */
    @Override
    public void initialize(URL url, ResourceBundle rb) {

        // Init Labels
        setVersion("");
        setStatus("");
        setProgress(0.0);

    }

    // Free Resources
    public void freeRessources() {
    }

    @Override
    protected void finalize() {

    }

    public void setVersion(String value) {
        mVersionLb.setText(value);
    }

    public void setStatus(String value) {
        mStatusLb.setText(value);
    }

    public void setProgress(double value) {
        mProgress.setProgress(value);
    }

}
