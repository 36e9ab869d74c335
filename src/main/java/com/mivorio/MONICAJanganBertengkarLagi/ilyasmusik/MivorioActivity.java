/*
 * Base screen flow: onCreate sets the layout and, when a subclass turns the toolbar on, installs
 * it. The Up arrow shows only if a parent screen class can be loaded. onPostCreate then reads the
 * toolbar colours from the theme, passes them to onToolbarSwatchReady, and schedules
 * onDelayedAdLoad three seconds later; onDestroy cancels that call. The Up button starts the first
 * parent class that loads and closes this screen.
 */
package com.mivorio.MONICAJanganBertengkarLagi.ilyasmusik;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * The base of the app's screens: it sets the screen's content and toolbar, hands the screen the
 * toolbar's colours, offers Up to a parent screen, and gives the screen a late moment to load its
 * ad.
 */
public abstract class MivorioActivity extends AppCompatActivity {
    private static final long AD_DELAY_MILLIS = 3000L;

    /**
     * Tells whether the app ships a theme of a given name.
     */
    public static class ThemeHelper {
        public boolean isThemeAvailable(Context context, String themeName) {
            // getIdentifier returns 0 when the app's package has no style of that name.
            return context.getResources().getIdentifier(themeName, "style", context.getPackageName()) != 0;
        }
    }

    /**
     * Created with the activity on the main thread, so the delayed ad call runs there too.
     */
    private final Handler handler = new Handler();
    private final Runnable delayedAdLoad = new Runnable() {
        @Override
        public void run() {
            onDelayedAdLoad();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();
        if (isToolbarEnabled()) {
            // The layout set just above must hold a Toolbar with id toolbar whenever
            // isToolbarEnabled returns true.
            setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
            getSupportActionBar().setDisplayHomeAsUpEnabled(getParentIntent() != null);
        }
    }

    /**
     * Runs after the screen's onCreate, so its views exist when it gets the toolbar's colours.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        if (isToolbarEnabled()) {
            // A value of 0 means the theme names no toolbar theme, and the text colour is then
            // passed as -1.
            int toolbarTheme = ThemeUtils.getThemeResourceId(this, R.attr.toolbar_theme);
            onToolbarSwatchReady(ThemeUtils.getThemeColor(this, R.attr.colorPrimary),
                    toolbarTheme != 0 ? ThemeUtils.getTextColor(ThemeUtils.getStyledContext(this, toolbarTheme)) : -1);
        }
        handler.postDelayed(delayedAdLoad, AD_DELAY_MILLIS);
    }

    @Override
    protected void onDestroy() {
        // Without this, a screen closed within three seconds would still get onDelayedAdLoad.
        handler.removeCallbacks(delayedAdLoad);
        super.onDestroy();
    }

    // Sets the screen's layout.
    protected abstract void setContentView();

    protected boolean isToolbarEnabled() {
        return false;
    }

    protected void setToolbarTitle(int titleResId) {
        setTitle(titleResId);
    }

    // background and text are -1 when unknown.
    protected void onToolbarSwatchReady(int background, int text) {
    }

    /**
     * Ends a screen's onCreateOptionsMenu; with forceOverflow every item goes to the overflow menu.
     */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean forceOverflow) {
        if (forceOverflow) {
            for (int i = 0; i < menu.size(); i++) {
                // SHOW_AS_ACTION_NEVER moves each item into the overflow menu, whatever its menu
                // resource asked for.
                menu.getItem(i).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
            }
        }
        return super.onCreateOptionsMenu(menu);
    }

    // Called a while after the screen opened.
    public void onDelayedAdLoad() {
    }

    protected String getActivityTitleForAnalytics() {
        return String.valueOf(getTitle());
    }

    protected String getActivityTypeForAnalytics() {
        return getClass().getSimpleName();
    }

    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    protected boolean isDetailActivity() {
        return false;
    }

    // The screens that Up may lead to, the first that exists winning.
    public String[] getParentClassNamesArray() {
        return new String[0];
    }

    protected boolean isParentReachable() {
        return false;
    }

    private Intent getParentIntent() {
        if (isParentReachable()) {
            for (String className : getParentClassNamesArray()) {
                try {
                    // The first class name that loads wins, and one that fails to load is skipped.
                    // The result is null when none loads or when isParentReachable is false.
                    return new Intent(this, Class.forName(className));
                } catch (ClassNotFoundException e) {
                    // try the next one
                }
            }
        }
        return null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the home (Up) item is handled here. Other items, and Up with no loadable parent, go
        // to the base class.
        Intent parent = item.getItemId() == android.R.id.home ? getParentIntent() : null;
        if (parent != null) {
            // CLEAR_TOP brings back an existing instance of the parent and drops the screens above
            // it; finish then closes this one.
            startActivity(parent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
