package com.garbevik.thecranberries;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the screens: it sets the subclass's content, makes the layout's toolbar the action bar,
 * shows the Up arrow when a parent screen is declared, and hands the toolbar colour to the
 * subclass once its own onCreate has run.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /**
     * Tells whether one of an activity's parent screens is declared in the app.
     */
    public static class ParentChecker {
        public ParentChecker() {
        }

        /**
         * True when a class named in the activity's getParentClassNamesArray() is a declared
         * activity. All screens share one theme, so the theme name does not narrow the check.
         */
        public boolean isReachable(Activity activity, String themeName) {
            return ((AndromoActivity) activity).getParentIntent() != null;
        }
    }

    protected abstract void setContentView();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract String getActivityTitleForAnalytics();

    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    protected boolean isToolbarEnabled() {
        return true;
    }

    protected boolean isParentReachable() {
        return false;
    }

    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * The fully-qualified class names of the screens that Up leads to; none by default.
     */
    public String[] getParentClassNamesArray() {
        return new String[0];
    }

    /**
     * Called after the subclass's onCreate, with the toolbar colour as swatch and -1 for the text
     * colour (the subclass then takes it from the toolbar theme).
     */
    protected void onToolbarSwatchReady(int swatchRgb, int primaryColor) {
    }

    protected void setToolbarTitle(int resId) {
        getSupportActionBar().setTitle(resId);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();
        if (isToolbarEnabled()) {
            setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
            if (isParentReachable()) {
                getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            }
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        onToolbarSwatchReady(ThemeUtils.getThemeColor(this, R.attr.colorPrimary), -1);
    }

    /**
     * The screens inflate their own items and pass false; true adds no items here, because the
     * screens have no common items.
     */
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addCommonItems) {
        return true;
    }

    /**
     * Up goes to the first declared parent screen, reusing it if it is already running.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            Intent parent = getParentIntent();
            if (parent != null) {
                parent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(parent);
            }
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * An intent for the first parent class that the manifest declares, or null.
     */
    Intent getParentIntent() {
        String[] names = getParentClassNamesArray();
        if (names != null) {
            for (String name : names) {
                ComponentName component = new ComponentName(this, name);
                try {
                    getPackageManager().getActivityInfo(component, 0);
                    return new Intent().setComponent(component);
                } catch (PackageManager.NameNotFoundException e) {
                    // Not declared: try the next one.
                }
            }
        }
        return null;
    }
}
