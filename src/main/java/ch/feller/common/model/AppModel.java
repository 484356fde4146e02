package ch.feller.common.model;

import android.content.Context;

import ch.feller.common.CommonApplication;

/**
 * The application model is one static class where the common data is held.
 */
public class AppModel {

    // the model instance
    private static AppModel instance = null;

    // the application context
    private CommonApplication application;
    private Context context;

    // app running or not
    private boolean isResumed;

    /**
     * @return the current model instance
     */
    public static AppModel getInstance() {
        // Returns null until getInstance(application) has created the instance.
        return instance;
    }

    /**
     * @param application the application to which the model instance references
     * @return the model for the given application
     */
    public static AppModel getInstance(CommonApplication application) {

        // The first caller's application is kept. Later calls return that instance and ignore
        // their argument.
        if (instance == null)
            instance = new AppModel(application);

        return instance;
    }

    /**
     * No graphical components are owned by the model therefore only the application
     * is needed
     */
    public AppModel(CommonApplication application) {
        this.application = application;
    }

    public void onResume() {
        // The flag is changed before the synchronization manager is told.
        isResumed = true;

        // pass the event to the synchronization manager
        this.application.getSynchronizationManager().resume();
    }

    public void onPause() {
        isResumed = false;

        // pass the event to the synchronization manager
        this.application.getSynchronizationManager().pause();
    }

    public boolean isResumed() {
        return isResumed;
    }

    public void setIsResumed(boolean isResumed) {
        // Changes only the flag. Unlike onResume and onPause, the synchronization manager is not
        // notified.
        this.isResumed = isResumed;
    }
}
