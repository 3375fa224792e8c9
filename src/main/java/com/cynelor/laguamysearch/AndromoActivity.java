package com.cynelor.laguamysearch;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.TypedArray;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.WindowManager;

/**
 * Base of the app's screens: sets the content and the action bar, leads the up button to the
 * parent screen, keeps the orientation while a dialog is built and loads ads once the screen has
 * settled.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    private static final long AD_LOAD_DELAY_MILLIS = 3000;

    private final Handler adHandler = new Handler();
    private final Runnable delayedAdLoad = new Runnable() {
        @Override
        public final void run() {
            onDelayedAdLoad();
        }
    };
    private int keptOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
    private boolean keepingOrientation;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            if (isToolbarEnabled()) {
                actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
            } else {
                actionBar.hide();
            }
        }
        if (getHandleCustomWindowColor() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setStatusBarColor(ThemeHelper.resolveColor(this, R.attr.colorPrimaryDark));
        }
        adHandler.postDelayed(delayedAdLoad, AD_LOAD_DELAY_MILLIS);
    }

    @Override
    protected void onDestroy() {
        adHandler.removeCallbacks(delayedAdLoad);
        super.onDestroy();
    }

    /**
     * Sets the screen's content view; called by onCreate before the action bar is set up.
     */
    protected abstract void setContentView();

    protected abstract boolean isToolbarEnabled();

    /**
     * True when the screen colours the status bar itself from the theme's dark primary colour.
     */
    protected abstract boolean getHandleCustomWindowColor();

    /**
     * A detail screen goes back to where it was opened from when up is pressed; any other screen
     * goes to its parent screen.
     */
    protected abstract boolean isDetailActivity();

    protected abstract boolean isParentReachable();

    /**
     * The app's screens as class names relative to the package; the first other than this screen
     * is its parent.
     */
    public abstract String[] getParentClassNamesArray();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract String getActivityTitleForAnalytics();

    /**
     * Called with the colours taken from the toolbar's image once they are known.
     */
    protected void onToolbarSwatchReady(int toolbarSwatchColor, int accentSwatchColor) {
    }

    /**
     * Called a few seconds after the screen was created, so that ads load once it has settled.
     */
    public void onDelayedAdLoad() {
    }

    protected void setToolbarTitle(int titleResId) {
        setTitle(titleResId);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(titleResId);
        }
    }

    /**
     * Finishes the options menu that the screen inflated; with hideItems every item is hidden.
     */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean hideItems) {
        if (hideItems) {
            for (int i = 0, n = menu.size(); i < n; i++) {
                menu.getItem(i).setVisible(false);
            }
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            if (isDetailActivity()) {
                finish();
                return true;
            }
            String own = getClass().getName();
            for (String name : getParentClassNamesArray()) {
                String parent = getPackageName() + "." + name;
                if (!parent.equals(own)) {
                    Intent intent = new Intent();
                    intent.setClassName(this, parent);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                    finish();
                    return true;
                }
            }
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Locks the screen in its current orientation, remembering the one requested before.
     */
    void keepOrientation() {
        if (!keepingOrientation) {
            keptOrientation = getRequestedOrientation();
            keepingOrientation = true;
        }
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);
    }

    /**
     * Gives back the orientation requested before keepOrientation.
     */
    void revertOrientation() {
        if (keepingOrientation) {
            keepingOrientation = false;
            setRequestedOrientation(keptOrientation);
        }
    }

    /**
     * Applies the theme's full-screen setting to the window again.
     */
    void setFullscreen() {
        TypedArray a = obtainStyledAttributes(new int[]{android.R.attr.windowFullscreen});
        boolean fullscreen = a.getBoolean(0, false);
        a.recycle();
        if (fullscreen) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        } else {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
    }
}
