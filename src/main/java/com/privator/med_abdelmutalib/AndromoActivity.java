package com.privator.med_abdelmutalib;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base class of the playlist screens. onCreate calls the screen's setContentView() hook and, when
 * isToolbarEnabled(), makes the layout's toolbar (themed by the toolbar_theme attribute) the action
 * bar, with an Up button to the parent named by getParentClassNamesArray() when isParentReachable().
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /**
     * Tells whether a screen can navigate Up to its parent.
     */
    public static class ActivityHelper {

        /**
         * In the "material" style the parent is reached through the toolbar's Up button, so it is
         * reachable only from a screen with a toolbar that names a parent declared in this app.
         */
        public boolean isParentReachable(Activity activity, String style) {
            // Only the "material" style uses the toolbar Up button, and only an AndromoActivity
            // has a parent list to check.
            if (!"material".equals(style) || !(activity instanceof AndromoActivity)) {
                return false;
            }
            AndromoActivity screen = (AndromoActivity) activity;
            // Both must hold: with no toolbar there is no Up button, and with no declared parent
            // Up has nowhere to go.
            return screen.isToolbarEnabled() && getParentIntent(screen) != null;
        }
    }

    /**
     * The first class named by getParentClassNamesArray() that is an activity of this app, or null.
     */
    private static Intent getParentIntent(AndromoActivity screen) {
        String[] classNames = screen.getParentClassNamesArray();
        if (classNames != null) {
            for (String className : classNames) {
                // Names resolve against this app's package. getActivityInfo throws for an activity
                // the manifest does not declare, so the loop tries the next name. A null or empty
                // array gives null.
                ComponentName component = new ComponentName(screen, className);
                try {
                    screen.getPackageManager().getActivityInfo(component, 0);
                    return new Intent().setComponent(component);
                } catch (PackageManager.NameNotFoundException e) {
                    // not declared: try the next name
                }
            }
        }
        return null;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // setTheme must come before super.onCreate and the layout. Otherwise the window already
        // has the theme's action bar, and setSupportActionBar would fail.
        if (isToolbarEnabled()) {
            // The toolbar in the layout replaces the theme's action bar
            setTheme(R.style.AppTheme_NoActionBar);
        }
        super.onCreate(savedInstanceState);

        setContentView();

        if (isToolbarEnabled()) {
            Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
            // A layout without R.id.toolbar keeps no action bar and never gets the swatch
            // callback.
            if (toolbar != null) {
                setSupportActionBar(toolbar);
                ActionBar actionBar = getSupportActionBar();
                if (actionBar != null) {
                    actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
                }
                // No image gives a swatch: -1 lets the screen take its colours from the toolbar theme
                onToolbarSwatchReady(-1, -1);
            }
        }

        // Ads load once the first layout pass is done
        getWindow().getDecorView().post(new Runnable() {
            @Override
            public void run() {
                // The posted runnable can run after the screen has started finishing, and then ads
                // are skipped.
                if (!isFinishing()) {
                    onDelayedAdLoad();
                }
            }
        });
    }

    /**
     * Sets the screen's layout; called from onCreate.
     */
    protected abstract void setContentView();

    protected abstract boolean isToolbarEnabled();

    protected abstract boolean isParentReachable();

    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isDetailActivity();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract boolean getHandleCustomWindowColor();

    /**
     * themeColor and systemColor are -1 when there is no swatch colour.
     */
    protected abstract void onToolbarSwatchReady(int themeColor, int systemColor);

    /**
     * Called once after the first layout pass, for the screen to load its ads.
     */
    public void onDelayedAdLoad() {
    }

    protected void setToolbarTitle(int titleId) {
        setTitle(titleId);
    }

    /**
     * The screen has inflated its menu with menuInflater; showMenu tells whether it is shown.
     */
    protected boolean onCreateOptionsMenu(MenuInflater menuInflater, Menu menu, boolean showMenu) {
        // The menu shows only when the base class and showMenu both agree.
        return super.onCreateOptionsMenu(menu) && showMenu;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up is handled here only for a reachable parent. Anything else falls through to the
        // default handling.
        if (item.getItemId() == android.R.id.home && isParentReachable()) {
            Intent parentIntent = getParentIntent(this);
            if (parentIntent != null) {
                // CLEAR_TOP returns to an existing parent instead of stacking a new one, and
                // finish() drops this screen.
                parentIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(parentIntent);
                finish();
                return true;
            }
        }
        return super.onOptionsItemSelected(item);
    }
}
