package com.Mimedex.Sounds.Notification.Effects.Music.Ringtones;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.Window;

/**
 * Base of the app's screens: sets the content and the toolbar, shows Up when a parent screen is
 * reachable, and calls the screen's hooks for the toolbar colours and the ads. Analytics names
 * are asked of each screen; this app sends them nowhere.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /**
     * Tells whether a screen can reach a parent screen of the given style.
     */
    public static class ParentChecker {
        /**
         * True when the screen's parent class names list another screen that this app has. All
         * of this app's screens are of one style.
         */
        public boolean isAvailable(Context context, String style) {
            if (!(context instanceof AndromoActivity)) {
                return false;
            }
            AndromoActivity activity = (AndromoActivity) context;
            for (String name : activity.getParentClassNamesArray()) {
                String className = context.getPackageName() + "." + name;
                if (!className.equals(activity.getClass().getName()) && context.getPackageManager()
                        .resolveActivity(new Intent().setClassName(context, className), 0) != null) {
                    return true;
                }
            }
            return false;
        }
    }

    /**
     * Sets the screen's layout.
     */
    protected abstract void setContentView();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    /**
     * True when the screen colours its window itself; otherwise the status bar takes the theme's
     * colorPrimaryDark.
     */
    protected abstract boolean getHandleCustomWindowColor();

    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isDetailActivity();

    protected abstract boolean isParentReachable();

    protected abstract boolean isToolbarEnabled();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (!isToolbarEnabled()) {
            supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
        }
        setContentView();
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(isDetailActivity() || isParentReachable());
        }
        if (!getHandleCustomWindowColor() && Build.VERSION.SDK_INT >= 21) {
            getWindow().setStatusBarColor(ThemeUtil.resolveColor(this, R.attr.colorPrimaryDark));
        }
    }

    /**
     * The screen's views exist now: the toolbar's colour is handed to the screen as its swatch,
     * with -1 so the screen takes its control colour from the toolbar theme, and the ads load once
     * the screen shows.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        onToolbarSwatchReady(ThemeUtil.resolveColor(this, R.attr.colorPrimary), -1);
        getWindow().getDecorView().post(new Runnable() {
            @Override
            public void run() {
                onDelayedAdLoad();
            }
        });
    }

    protected void setToolbarTitle(int titleId) {
        setTitle(titleId);
    }

    /**
     * This app adds no menu items of its own to its screens' menus, whatever addCommonItems asks.
     */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addCommonItems) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Called once the screen shows, to load its ads.
     */
    public void onDelayedAdLoad() {
    }

    /**
     * Gives the screen the toolbar's swatch (-1 for none) and the colour for its controls (-1 for
     * the toolbar theme's).
     */
    protected void onToolbarSwatchReady(int swatch, int color) {
    }
}
