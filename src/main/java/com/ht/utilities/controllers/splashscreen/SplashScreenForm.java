/*
 * JavaFX preloader that builds the splash window from FXML and drives it from notifications sent
 * by the application. start only prepares the stage. The window appears when the application sends
 * a progress of 0 and hides at a progress of 1, while string notifications update the status text.
 * Later notifications use the controller obtained in start, so start must run first.
 */
package com.ht.utilities.controllers.splashscreen;

import com.ht.utilities.Application;

import java.net.URL;

import javafx.application.Preloader;
import javafx.fxml.FXMLLoader;
import javafx.fxml.JavaFXBuilderFactory;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.stage.Screen;
import javafx.stage.Stage;
import javafx.stage.StageStyle;

public class SplashScreenForm extends Preloader {

    private Stage            mOwner;
    private Scene            mScene;
    private SplashScreenController    mSplashScreenController;

    /**
     * Constructor.
     */
    public SplashScreenForm() {

    }

    @Override
    public void init() throws Exception {

    }


    @Override
    public void start( Stage stage ) throws Exception {
        URL                    fxmlLocation       = null;

        fxmlLocation = this.getClass().getResource("/com/ht/utilities/view/fxml/SplashScreen.fxml");

        FXMLLoader fxmlLoader = new FXMLLoader();
        fxmlLoader.setLocation(fxmlLocation);
        fxmlLoader.setBuilderFactory(new JavaFXBuilderFactory());


        // The location is also set on the loader so relative references in the FXML resolve. The
        // controller is available only after load.
        mScene = new Scene((Parent) fxmlLoader.load());
        mSplashScreenController = fxmlLoader.getController();
        mOwner = stage;
        mOwner.setResizable(false);
        mOwner.initStyle(StageStyle.UNDECORATED);
        mOwner.setScene(mScene);
        mOwner.getScene().getStylesheets().add("com/ht/utilities/view/css/Utilities.css");

        // Uses a fixed 650 by 350 size, clamped to the primary screen. On a 1024x300 screen, for
        // example, the height becomes 300 and the width stays 650.
        mOwner.setWidth( 650d);
        mOwner.setHeight( 350d );

        if( mOwner.getHeight() > Screen.getPrimary().getBounds().getHeight() ) {
            mOwner.setHeight(Screen.getPrimary().getBounds().getHeight());
        }
        if( mOwner.getWidth() > Screen.getPrimary().getBounds().getWidth() ) {
            mOwner.setWidth(Screen.getPrimary().getBounds().getWidth());
        }
    }

    /**
     * Progress from the launcher is ignored, so only progress sent by the application moves the
     * bar.
     */
    @Override
    public void handleProgressNotification(Preloader.ProgressNotification pn) {
    }

    @Override
    public void handleApplicationNotification(Preloader.PreloaderNotification info) {


        if( info instanceof Preloader.ProgressNotification) {
            mSplashScreenController.setProgress(((ProgressNotification) info).getProgress() );

            // Exactly 0 and exactly 1 mark the start and end of loading. The version is set just
            // before the window is first shown.
            if (((ProgressNotification) info).getProgress() == 0) {
                mSplashScreenController.setVersion(Application.APPLICATIONNAME.getVersion() );
                mOwner.show();
            } else if (((ProgressNotification) info).getProgress() == 1) {
                mOwner.hide();
            }
        }
        if( info instanceof StringNotification ) {
            mSplashScreenController.setStatus(((StringNotification) info).getMessage() );
        }
    }

    @Override
    public void handleStateChangeNotification(Preloader.StateChangeNotification info) {
    }
}
