/*
 * Base activity for the app's screens: onCreate lets the subclass set its layout through the
 * abstract setContentView() hook, then shows or hides the action bar, and onPostCreate hands the
 * theme's colorPrimary to onToolbarSwatchReady. The other protected methods are defaults for a
 * subclass to override. Up is shown and handled only when isParentReachable() is true, which it is
 * not by default.
 */
package com.meldetec.suarakatakmp3;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import java.util.Arrays;

/**
 * Base of the app's screens: sets the content view through the {@link #setContentView()} hook,
 * shows the title and Up in the action bar, and returns Up to the home screen.
 */
public abstract class AndromoActivity extends Activity {

    /** Tells whether a screen is one of the entries of its parent, the home screen. */
    public static class ParentReachabilityChecker {
        /**
         * True only when the parent's class-name array is non-null and contains this activity's
         * fully qualified class name.
         */
        public boolean isReachable(AndromoActivity activity, String themeName) {
            String[] parentClasses = activity.getParentClassNamesArray();
            return parentClasses != null && Arrays.asList(parentClasses).contains(activity.getClass().getName());
        }
    }

    protected abstract void setContentView();

    public abstract String[] getParentClassNamesArray();

    protected String getActivityTypeForAnalytics() {
        return null;
    }

    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    protected boolean isDetailActivity() {
        return false;
    }

    protected boolean isParentReachable() {
        return false;
    }

    protected boolean isToolbarEnabled() {
        return false;
    }

    /** Called after onCreate with the toolbar's background and text colours, -1 for unknown. */
    protected void onToolbarSwatchReady(int toolbarBackgroundColor, int toolbarTextColor) {
    }

    protected void setToolbarTitle(int titleRes) {
        setTitle(titleRes);
    }

    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addBaseItems) {
        return super.onCreateOptionsMenu(menu);
    }

    public Object onRetainCustomNonConfigurationInstance() {
        return null;
    }

    /**
     * Final, so a subclass keeps state across a configuration change through
     * onRetainCustomNonConfigurationInstance, which retains nothing by default.
     */
    @Override
    public final Object onRetainNonConfigurationInstance() {
        return onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();
        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            // Unless the toolbar is enabled, which it is not by default, the action bar is hidden.
            if (isToolbarEnabled())
                actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
            else
                actionBar.hide();
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        TypedValue primary = new TypedValue();
        // Only a colour-int value counts, so an unset attribute or a non-colour value gives -1;
        // the text colour is always passed as -1.
        boolean found = getTheme().resolveAttribute(R.attr.colorPrimary, primary, true)
                && primary.type >= TypedValue.TYPE_FIRST_COLOR_INT && primary.type <= TypedValue.TYPE_LAST_COLOR_INT;
        onToolbarSwatchReady(found ? primary.data : -1, -1);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home && isParentReachable()) {
            // CLEAR_TOP with SINGLE_TOP returns to an existing home screen in the task and closes
            // the screens above it, instead of stacking a new one.
            startActivity(new Intent(this, Activity000.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP));
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
