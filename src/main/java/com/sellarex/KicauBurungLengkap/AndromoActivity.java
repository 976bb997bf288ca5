/*
 * Provides the common startup and Up navigation for the app's screens. In onCreate, super runs
 * first, then the subclass's setContentView(), then the optional toolbar setup; so a subclass can
 * look up views as soon as its own call to super.onCreate returns. onPostCreate runs after the
 * subclass's onCreate has finished and always reports -1 colours to onToolbarSwatchReady. Up
 * navigation reads only index 0 of getParentClassNamesArray(), both in ActivityHelper and in
 * onOptionsItemSelected.
 */
package com.sellarex.KicauBurungLengkap;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of every screen: sets the subclass's content view, installs the layout's toolbar as the
 * action bar and navigates Up to the parent that getParentClassNamesArray() names.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /**
     * Stateless test of whether an activity can navigate Up to its parent.
     */
    public static class ActivityHelper {

        /**
         * True when the activity names a parent other than itself and the theme shows the Up
         * arrow (the material theme does).
         */
        public boolean isReachable(Activity activity, String theme) {
            if (!"material".equals(theme) || !(activity instanceof AndromoActivity)) {
                return false;
            }
            // Only index 0 counts. A null or empty array means there is no parent. A first entry
            // equal to this screen's own class name means the screen is its own root, so no Up
            // arrow is shown.
            String[] parents = ((AndromoActivity) activity).getParentClassNamesArray();
            return parents != null && parents.length > 0
                && !parents[0].equals(activity.getClass().getName());
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Subclasses look up their views right after super.onCreate.
        setContentView();
        if (isToolbarEnabled()) {
            Toolbar toolbar = findViewById(R.id.toolbar);
            // A layout without R.id.toolbar keeps the theme's own action bar, and the Up arrow is
            // never enabled.
            if (toolbar != null) {
                setSupportActionBar(toolbar);
                ActionBar actionBar = getSupportActionBar();
                if (actionBar != null && isParentReachable()) {
                    actionBar.setDisplayHomeAsUpEnabled(true);
                }
            }
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Called after the subclass's onCreate, once its stubs are inflated; no palette colours
        // are extracted, so both are -1 (none).
        onToolbarSwatchReady(-1, -1);
    }

    /**
     * Overload that every onCreateOptionsMenu(Menu) returns through.
     */
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean handled) {
        // The inflater and menu are left as they are, and the result is always true, so the menu
        // is displayed.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home && isParentReachable()) {
            // The intent carries only the class name from index 0. CLEAR_TOP with SINGLE_TOP
            // reuses a parent instance already on the stack instead of adding a new one, and
            // finish() removes this screen. Any other item falls through to the platform handler.
            Intent intent = new Intent();
            intent.setClassName(this, getParentClassNamesArray()[0]);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(intent);
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Called when a delayed ad is ready; subclasses reload their ad after super.
     */
    public void onDelayedAdLoad() {
    }

    /**
     * Called once the toolbar colours are known; -1 means none.
     */
    protected void onToolbarSwatchReady(int toolbarColor, int accentColor) {
    }

    protected void setToolbarTitle(int resId) {
        setTitle(resId);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(resId);
        }
    }

    protected abstract void setContentView();

    protected abstract boolean isToolbarEnabled();

    protected abstract boolean getHandleCustomWindowColor();

    protected abstract boolean isDetailActivity();

    protected abstract boolean isParentReachable();

    public abstract String[] getParentClassNamesArray();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();
}
