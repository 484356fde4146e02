/*
 * Locks the screen to portrait on devices below the large size class, except in
 * WidgetDetailActivity. It also reports each pause and resume to the shared CommonApplication
 * instance: onPause starts a transition timer and onResume stops it, so moving between two
 * subclasses stops the timer again right after it starts.
 */
package ch.feller.common.activities;

import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Window;
import android.view.WindowManager;

import ch.feller.common.CommonApplication;
import ch.feller.common.widget.WidgetDetailActivity;

public class BaseActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // WidgetDetailActivity instances skip the orientation lock and keep whatever orientation
        // they are given.
        if (this instanceof WidgetDetailActivity) {
            return;
        }
        if (!isLargeScreen()) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        CommonApplication.getInstance().stopActivityTransitionTimer();
    }

    @Override
    protected void onPause() {
        super.onPause();
        CommonApplication.getInstance().startActivityTransitionTimer();
    }

    public boolean isLargeScreen() {
        // Masks screenLayout down to its size bits; the size constants are ordered, so large and
        // xlarge count, while small and normal do not.
        return (getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    /**
     * Has to run before the content view is set, because the platform rejects requestWindowFeature
     * after that point.
     */
    public void hideTitleBarCompletely() {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }
}
