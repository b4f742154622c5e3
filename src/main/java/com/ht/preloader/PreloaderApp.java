/*
 * Starts through JavaFX launch with SplashScreenForm as the preloader. A background thread then
 * takes a single-instance lock, downloads and installs updates for the updater application, starts
 * the updater with the original command-line arguments, and exits the JVM. main stores the
 * arguments statically before launch so that this worker can pass them on. Uncaught exceptions on
 * any thread are recorded in ExceptionManager as GLOBAL. An update failure is caught inside its
 * task, so the updater still starts afterwards. System.exit(0) runs whether or not the lock was
 * obtained.
 */
package com.ht.preloader;

import com.ht.tools.AppLock;
import com.ht.tools.Distribution;
import com.ht.tools.exception.HTException;
import com.ht.utilities.Application;
import com.ht.utilities.controllers.exception.ExceptionManager;
import com.ht.utilities.controllers.splashscreen.SplashScreenForm;
import com.ht.utilities.controllers.update.DownloadUpdatesTask;
import com.ht.utilities.controllers.update.InstallUpdatesTask;

import java.util.Locale;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import javafx.application.Preloader;
import javafx.concurrent.Task;
import javafx.stage.Stage;

public class PreloaderApp extends Application {
    /**
     * Key passed to AppLock.setLock. When that call returns false, the update and launch steps are
     * skipped and the process just exits.
     */
    private static final String APPUNIQUE_ID = "8583441913735010781";
    private static final String TAG = PreloaderApp.class.getSimpleName();
    /**********************************************************************************************/
    //Arguments
    private static String[] mArguments;

    public PreloaderApp(){
        super(Distribution.ApplicationName.PRELOADER, null/*MenuType*/, null/*Theme*/);
        // Reports zero progress to the preloader as soon as the application instance is
        // constructed.
        notifyPreloader(new Preloader.ProgressNotification(0));
    }

    public static void main(String[] args) {
        // Set before launch so the JavaFX launcher picks up this preloader class.
        System.setProperty("javafx.preloader",  SplashScreenForm.class.getName());

        // Applies to every thread that has no handler of its own, including the worker and
        // executor threads below.
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread t, Throwable e) {
                ExceptionManager.add(new ExceptionManager(Locale.ENGLISH, new HTException(HTException.Type.GLOBAL, t.getName(), e)));
            }
        });

        // Kept static because start runs later on another thread and has no other route to main's
        // arguments.
        mArguments = args;

        launch(args);
    }

    @Override
    public void start(final Stage primaryStage) {
        // Moves the work off the JavaFX application thread so the splash screen keeps rendering.
        // The thread is named from TAG plus the method name and source line taken from a fresh
        // stack trace, giving a name such as "PreloaderApp:start:<line>".
        new Thread(new Task<Void>() {
            @Override
            protected Void call() {
                try {
                    if(AppLock.setLock(APPUNIQUE_ID)) {
                        /****************************************************************************/
                        //|											Find updates
                        /****************************************************************************/
                        ThreadPoolExecutor executor = (ThreadPoolExecutor) Executors.newCachedThreadPool();
                        // Every enum value is visited, but only UPDATER gets a task, so at most
                        // one task is submitted.
                        for (final Distribution.ApplicationName applicationName : Distribution.ApplicationName.values()) {
                            if (applicationName.equals(Distribution.ApplicationName.UPDATER)) {
                                executor.submit(new Task<Void>() {
                                    @Override
                                    protected Void call() {
                                        try {
                                            if (Distribution.isAutoUpdate()) {
                                                // Installing happens only when the download returns
                                                // true. The running updater is first closed and
                                                // waited for, so its files are not in use during the
                                                // install.
                                                if (new DownloadUpdatesTask(Locale.ENGLISH, applicationName, null).start()) {
                                                    applicationName.forceCloseAndWaitFor();
                                                    new InstallUpdatesTask(Locale.ENGLISH, applicationName, null).start();
                                                }
                                            }
                                        } catch (Exception e) {
                                            ExceptionManager.add(new ExceptionManager(Locale.ENGLISH, new HTException(HTException.Type.GLOBAL, TAG, e)));
                                        }

                                        return null;
                                    }
                                });
                            }
                        }

                        // shutdown followed by awaitTermination with Long.MAX_VALUE blocks until
                        // the update task finishes, so the updater starts only after any install
                        // has completed.
                        executor.shutdown(); // Disable new tasks from being submitted
                        executor.awaitTermination(Long.MAX_VALUE, TimeUnit.NANOSECONDS); // Wait to be terminate because no more tasks are running
                        //Start the updater
                        Distribution.ApplicationName.UPDATER.startApplication(mArguments);
                    }
                } catch (Exception ex) {
                    //Error
                    ExceptionManager.add(new ExceptionManager(Locale.ENGLISH, new HTException(HTException.Type.ERROR, TAG, ex)));
                }
                // Ends the process in every path, including after an error or a refused lock.
                System.exit(0);
                return null;
            }
        }, TAG + ":" + new Exception().getStackTrace()[0].getMethodName() + ":" + new Exception().getStackTrace()[0].getLineNumber()).start();
    }
}
