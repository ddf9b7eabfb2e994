/*
 * Base screen that sets the layout and installs the toolbar as the action bar in onCreate. In
 * onPostCreate it passes the toolbar's colour to subclasses and schedules a deferred ad load. Up
 * navigation picks the first declared parent class other than this screen, then either reopens
 * that parent or, for detail screens, just finishes. Subclasses override the hook methods to
 * change these defaults.
 */
package com.mivorio.dev453956.app1042916;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;

/**
 * The base of every screen: it sets the screen's layout and toolbar, offers Up to the parent
 * screen named by getParentClassNamesArray, and tells the screen when its toolbar colours are
 * known and when ads may be loaded.
 */
public abstract class MivorioActivity extends AppCompatActivity {

    /** Answers whether a screen can offer Up to its parent. */
    public static class NavigationHelper {
        public boolean isReachable(MivorioActivity activity, String style) {
            // In the material style, Up leads to the parent screen, if the app has one.
            return "material".equals(style) && activity.getSupportParentActivityIntent() != null;
        }
    }

    /** Sets the screen's layout, e.g. setContentView(R.layout.webview_main). */
    protected abstract void setContentView();

    public String[] getParentClassNamesArray() {
        // There are no parents by default, so getSupportParentActivityIntent returns null.
        return new String[0];
    }

    protected boolean isParentReachable() {
        // This is off by default, so the Up arrow shows only for subclasses that return true.
        return false;
    }

    protected boolean isToolbarEnabled() {
        return true;
    }

    /** Detail screens go back to the screen that opened them instead of to the parent. */
    protected boolean isDetailActivity() {
        return false;
    }

    /** True if the status bar takes the toolbar's colour. */
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    protected String getActivityTitleForAnalytics() {
        return String.valueOf(getTitle());
    }

    protected String getActivityTypeForAnalytics() {
        return getClass().getSimpleName();
    }

    /** The toolbar's colour and its text colour are known; -1 means no colour. */
    protected void onToolbarSwatchReady(int color, int textColor) {
        // setStatusBarColor exists from Lollipop on, so older devices keep their status bar
        // colour.
        if (color != -1 && getHandleCustomWindowColor() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setStatusBarColor(color);
        }
    }

    /** Ads may be loaded now. */
    public void onDelayedAdLoad() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before the toolbar can be found. A missing or disabled toolbar
        // leaves whatever action bar the theme gives, which may be null.
        setContentView();
        Toolbar toolbar = findViewById(R.id.toolbar);
        if (isToolbarEnabled() && toolbar != null) {
            setSupportActionBar(toolbar);
        }
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        Toolbar toolbar = findViewById(R.id.toolbar);
        // Only a plain ColorDrawable background yields a colour; any other background reports -1
        // for both values.
        int color = toolbar != null && toolbar.getBackground() instanceof ColorDrawable
                ? ((ColorDrawable) toolbar.getBackground()).getColor() : -1;
        onToolbarSwatchReady(color, color == -1 ? -1 : ThemeUtils.getTextColor(color));
        // The screen has loaded its ads in onCreate; they load again once it is shown.
        getWindow().getDecorView().post(new Runnable() {
            @Override
            public void run() {
                if (!isFinishing()) {
                    onDelayedAdLoad();
                }
            }
        });
    }

    public void setToolbarTitle(int stringRes) {
        setTitle(stringRes);
    }

    /** Adds nothing to the screen's menu; it is shown if show is true. */
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean show) {
        // When the base call returns false, the menu stays hidden whatever show is.
        return super.onCreateOptionsMenu(menu) && show;
    }

    /** The first screen of getParentClassNamesArray that the app has, other than this one. */
    @Override
    public Intent getSupportParentActivityIntent() {
        for (String className : getParentClassNamesArray()) {
            Intent intent = new Intent().setClassName(this, className);
            // Skipping this class keeps Up from reopening the same screen, and resolveActivity
            // drops names the app does not declare. For {"A", this class, "B"} with A undeclared,
            // B is returned.
            if (!className.equals(getClass().getName())
                    && intent.resolveActivity(getPackageManager()) != null) {
                return intent;
            }
        }
        return null;
    }

    @Override
    public boolean onSupportNavigateUp() {
        Intent parent = getSupportParentActivityIntent();
        if (parent != null && !isDetailActivity()) {
            // CLEAR_TOP with SINGLE_TOP reuses the parent already in the back stack and drops the
            // screens above it. finish runs in every case, so Up always returns true.
            startActivity(parent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP));
        }
        finish();
        return true;
    }
}
