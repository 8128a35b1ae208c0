/*
 * Holds the main screen's shared views and navigation flags in static fields, so any fragment or
 * activity can change the header, tabs, toolbar and bottom bar. Each view is registered once
 * through its setter and then shown or hidden by the paired methods. Those methods dereference the
 * field directly, so calling one before its setter throws a NullPointerException.
 * setCurrentFragment records the active fragment and immediately recomputes tab visibility from
 * getCurrentScreenName. Everything stays held until a setter replaces it, and every call that
 * touches a view must run on the UI thread.
 */
package cl.sii.boletadehonorariosdigital.ui;

import android.app.Fragment;
import android.content.Context;
import android.support.design.widget.TabLayout;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cl.sii.boletadehonorariosdigital.Activities.AuthActivity;
import cl.sii.boletadehonorariosdigital.Activities.MainActivity;
import cl.sii.boletadehonorariosdigital.R;
import cl.sii.boletadehonorariosdigital.fragments.BoletasListFragment;
import cl.sii.boletadehonorariosdigital.fragments.DashboardFragment;
import cl.sii.boletadehonorariosdigital.fragments.EmissionFragment;
import cl.sii.boletadehonorariosdigital.fragments.PreferencesFragment;
import cl.sii.boletadehonorariosdigital.fragments.ScannerHelpFragment;

public class ScreenState {

    /**
     * Each view field is null until its setter is called. Only updateTabVisibility checks for
     * that.
     */
    private static RelativeLayout headerLayout;
    private static RelativeLayout toolbarLayout;
    private static RelativeLayout footerLayout;
    private static Button actionButton;
    private static TextView titleView;
    private static TextView statusText;
    private static TextView errorText;
    private static TextView infoView;
    private static TabLayout tabLayout;
    private static LinearLayout bottomBar;
    private static RelativeLayout drawerButtonContainer;
    private static RelativeLayout backButtonContainer;
    private static RelativeLayout shareButtonContainer;
    private static TextView cleanButton;
    private static TextView backButtonText;
    private static LinearLayout contentPlace;
    private static Context context;
    private static MainActivity mainActivity;
    /**
     * Set and read only through setCopyMode and isCopyMode. showCopyBanner and resetScreen change
     * the views without looking at it.
     */
    private static boolean copyMode;
    /**
     * Starts false; resetScreen sets it to true, and setBackEnabled can store either value.
     */
    private static boolean backEnabled;
    private static Fragment currentFragment;
    /**
     * Boxed with a default of true. Its setter takes a primitive, so it is never null and the
     * getter's unboxing cannot fail.
     */
    private static Boolean checkSessionOnResume = true;

    /**
     * Starts at 1 and changes only through setCurrentIndex; nothing here checks its range.
     */
    private static int currentIndex = 1;

    /**
     * Changes the text only; showInfoView makes the view visible.
     */
    public static void setInfoViewText(String text) {
        infoView.setText(text);
    }

    public static void showInfoView() {
        infoView.setVisibility(View.VISIBLE);
    }

    public static void setBottomBar(LinearLayout bottomBar) {
        ScreenState.bottomBar = bottomBar;
    }

    public static void setCurrentIndex(int currentIndex) {
        ScreenState.currentIndex = currentIndex;
    }

    public static void onFragmentReady(Fragment fragment) {

    }

    public static void onAuthActivityReady(AuthActivity activity) {

    }

    public static void onMainActivityReady(MainActivity activity) {

    }

    public static void setActionButton(Button actionButton) {
        ScreenState.actionButton = actionButton;
    }

    public static void setToolbarLayout(RelativeLayout layout) {
        ScreenState.toolbarLayout = layout;
    }

    public static void hideToolbarLayout() {
        ScreenState.toolbarLayout.setVisibility(View.GONE);
    }

    public static void showToolbarLayout() {
        ScreenState.toolbarLayout.setVisibility(View.VISIBLE);
    }

    public static void hideActionButton() {
        ScreenState.actionButton.setVisibility(View.GONE);
    }

    public static void showActionButton() {
        ScreenState.actionButton.setVisibility(View.VISIBLE);
    }

    public static void setTabLayout(TabLayout layout) {
        tabLayout = layout;
    }

    public static void hideTabLayout() {
        tabLayout.setVisibility(View.GONE);
    }

    public static void showTabLayout() {
        tabLayout.setVisibility(View.VISIBLE);
    }

    public static void setTitleText(String text) {
        titleView.setText(text);
    }

    public static void setTitleView(TextView view) {
        titleView= view;
    }

    public static void hideTitleView() {
        titleView.setVisibility(View.GONE);
    }

    public static void showTitleView() {
        titleView.setVisibility(View.VISIBLE);
    }

    public static void setCheckSessionOnResume(boolean checkSessionOnResume) {
        ScreenState.checkSessionOnResume = checkSessionOnResume;
    }

    /**
     * A missing tab layout is skipped, so a fragment can be set before setTabLayout without
     * failing. The tabs then keep their state until the next setCurrentFragment.
     */
    private static void updateTabVisibility() {

        TabLayout layout = getTabLayout();
        if (layout != null) {
            // Only a screen named "LIST" shows the tabs. Every other name, including "" for no
            // fragment, hides them.
            if (getCurrentScreenName().equals("LIST")) {
                 showTabLayout();
            } else {
                hideTabLayout();
            }
        }
    }

    public static Fragment getCurrentFragment() {
        return ScreenState.currentFragment;
    }

    public static String getCurrentScreenName() {

        Fragment currentFrag = ScreenState.currentFragment;
        if (currentFrag != null) {
            // A tag wins over the class checks. For example, a BoletasListFragment added with tag
            // "X" reports "X", not "LIST", and so hides the tabs.
            if (currentFrag.getTag() != null) {
                return ScreenState.currentFragment.getTag();
            } else if (currentFrag instanceof BoletasListFragment) {
                return "LIST";
            } else if (currentFrag instanceof DashboardFragment) {
                return "DASHBOARD";
            } else if (currentFrag instanceof PreferencesFragment) {
                return "PREFERENCES";
            } else if (currentFrag instanceof EmissionFragment) {
                return "TICKET";
            } else if (currentFrag instanceof ScannerHelpFragment) {
                return "SCANNERHELP";
            }
        }

        // No current fragment, or an untagged fragment of an unlisted class, gives the empty
        // string, never null.
        return "";
    }

    public static boolean getBackEnabled() {
        return ScreenState.backEnabled;
    }

    public static int getCurrentIndex() {
        return ScreenState.currentIndex;
    }

    public static TabLayout getTabLayout() {
        return tabLayout;
    }

    public static TextView getTitleView() {
        return titleView;
    }

    public static boolean getCheckSessionOnResume() {
        return checkSessionOnResume;
    }

    public static void setFooterLayout(RelativeLayout footerLayout) {
        ScreenState.footerLayout = footerLayout;
    }

    public static void hideFooterLayout() {
        ScreenState.footerLayout.setVisibility(View.GONE);
    }

    public static void setErrorText(TextView errorText) {
        ScreenState.errorText = errorText;
    }

    public static void hideErrorText() {
        errorText.setVisibility(View.GONE);
    }

    public static void showErrorText() {
        errorText.setVisibility(View.VISIBLE);
    }

    public static void showFooterLayout() {
        ScreenState.footerLayout.setVisibility(View.VISIBLE);
    }

    public static void setStatusText(TextView statusText) {
        ScreenState.statusText = statusText;
    }

    public static void hideStatusText() {
        statusText.setVisibility(View.GONE);
    }

    public static void showStatusText() {
        statusText.setVisibility(View.VISIBLE);
    }

    /**
     * Resolves the color through the given context, not the stored one. bottomBar must already be
     * set.
     */
    public static void applyBottomBarColor(Context context) {

        bottomBar.setBackgroundColor(ContextCompat.getColor(context, R.color.colorWhite));
    }

    public static void setCurrentFragment(Fragment fragment) {

        ScreenState.currentFragment = fragment;
        // Tab visibility follows every fragment change. Passing null records no fragment and, if
        // tabs are registered, hides them.
        updateTabVisibility();
    }

    public static void setHeaderLayout(RelativeLayout headerLayout) {
        ScreenState.headerLayout = headerLayout;
    }

    public static void hideHeaderLayout() {
        ScreenState.headerLayout.setVisibility(View.GONE);
    }

    public static void showHeaderLayout() {
        ScreenState.headerLayout.setVisibility(View.VISIBLE);
    }

    public static void setBackEnabled(boolean backEnabled) {
        ScreenState.backEnabled = backEnabled;
    }

    public static void setInfoView(TextView infoView) {
        ScreenState.infoView = infoView;
    }

    public static void hideInfoView() {
        infoView.setVisibility(View.GONE);
    }

    public static void setDrawerButtonContainer(RelativeLayout container) {
        ScreenState.drawerButtonContainer = container;
    }

    /**
     * Initial states: the drawer button starts visible, the back button and its label hidden, and
     * the share button visible.
     */
    public static void initDrawerButton() {
        showMenuIcon();
    }

    public static void showMenuIcon() {
        drawerButtonContainer.setVisibility(View.VISIBLE);
    }

    public static void setBackButtonContainer(RelativeLayout container) {
        ScreenState.backButtonContainer = container;
    }

    /**
     * Hides the whole back button container; initBackButtonText hides only its label.
     */
    public static void initBackButton() {
        hideBackButton();
    }

    public static void hideBackButton() {
        backButtonContainer.setVisibility(View.GONE);
    }

    public static void setBackButtonText(TextView backButtonText) {
        ScreenState.backButtonText = backButtonText;
    }

    public static void initBackButtonText() {
        backButtonText.setVisibility(View.GONE);
    }

    public static void setShareButtonContainer(RelativeLayout container) {
        ScreenState.shareButtonContainer = container;
    }

    public static void initShareButton() {
        shareButtonContainer.setVisibility(View.VISIBLE);
    }

    public static void setCleanButton(TextView cleanButton) {
        ScreenState.cleanButton = cleanButton;
    }

    public static void setContentPlace(LinearLayout contentPlace) {
        ScreenState.contentPlace = contentPlace;
    }

    public static void setContext(Context context) {
        ScreenState.context = context;
    }

    public static void setMainActivity(MainActivity activity) {
        ScreenState.mainActivity = activity;
    }

    public static void hideBottomBar() {
        bottomBar.setVisibility(View.GONE);
    }

    /**
     * The header as the main screen opens with it: header and title shown, footer and toolbar
     * hidden.
     */
    public static void resetHeader() {
        // Header, title, footer and toolbar must all be registered before this runs, since each
        // step dereferences its view.
        showHeaderLayout();
        showTitleView();
        hideFooterLayout();
        hideToolbarLayout();
    }

    /**
     * Undoes what a copied boleta changes: back navigation enabled again and the clean button
     * hidden.
     */
    public static void resetScreen() {
        // cleanButton must already be set through setCleanButton, or this throws after backEnabled
        // has already changed.
        backEnabled = true;
        cleanButton.setVisibility(View.GONE);
    }

    public static void setCopyMode(boolean copyMode) {
        ScreenState.copyMode = copyMode;
    }

    public static boolean isCopyMode() {
        return copyMode;
    }

    /**
     * A boleta made from another one shows the toolbar with the clean button in place of the
     * share button.
     */
    public static void showCopyBanner() {
        // Needs the toolbar, action button and clean button registered. resetScreen hides the
        // clean button again but neither shows the action button nor hides the toolbar.
        showToolbarLayout();
        // The view set through setActionButton is the one hidden; shareButtonContainer keeps its
        // visibility.
        hideActionButton();
        cleanButton.setVisibility(View.VISIBLE);
    }
}
