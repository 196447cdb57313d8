/*
 * Provides a retained fragment that builds one tab's swipe-to-refresh web view a single time,
 * loads or restores its page, and keeps the header, status bar and background colours in step with
 * the colour mode and the page's scroll position. onCreate reads the tab and feature flags from
 * the arguments. onCreateView builds the layout and chooses between a fresh URL load and restoring
 * m_webViewBundle. onPause writes that bundle and pauses the web view, while onResume resumes it
 * and replays queued push notifications into the page as JavaScript events. Scroll callbacks
 * update lastScrollY, which setBackgroundColor and checkHeaderLogo read to pick header colours and
 * logo visibility, so the lifecycle calls share state through fields and their order matters.
 */
package com.Renrivo.android.slitte.fragments;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import com.Renrivo.android.c2dm.C2DMMessageManager;
import com.Renrivo.android.chayns.calls.action.general.DesignSettingsChanged;
import com.Renrivo.android.chayns.calls.data.push.JsonPushEventModel;
import com.Renrivo.android.colors.ColorManager;
import com.Renrivo.android.helpers.SlitteURLHelper;
import com.Renrivo.android.helpers.StaticMethods;
import com.Renrivo.android.slitte.IntercomThreadActivity;
import com.Renrivo.android.slitte.R;
import com.Renrivo.android.slitte.SlitteActivity;
import com.Renrivo.android.slitte.SlitteApp;
import com.Renrivo.android.slitte.TobitLoginActivity;
import com.Renrivo.android.slitte.WebActivity;
import com.Renrivo.android.slitte.data.model.Tab;
import com.Renrivo.android.slitte.fragments.base.BaseFragment;
import com.Renrivo.android.slitte.manager.ActionBarManager;
import com.Renrivo.android.slitte.manager.LoginManager;
import com.Renrivo.android.slitte.manager.TabManager;
import com.Renrivo.android.slitte.utils.events.EventBus;
import com.Renrivo.android.slitte.web.ChaynsSwipeToRefreshWebView;
import com.Renrivo.android.slitte.web.ChaynsWebView;
import com.Renrivo.android.slitte.web.ChaynsWebViewCallback;
import com.Renrivo.android.slitte.web.IChaynsWebView;
import com.Renrivo.android.slitte.widgets.CounterFab;
import com.google.gson.Gson;
import com.renrivo.utilities.logger.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

/**
 * Hosts one tab's web view inside a swipe-to-refresh wrapper. With setRetainInstance the fragment
 * object survives configuration changes, so fields such as m_webViewBundle and m_rootLayout keep their
 * values across a recreation of the activity.
 */
public class NewURLFragment extends BaseFragment implements ChaynsWebView.OnScrollWebViewCallback, ActionBarManager.FreakyScrolling, IChaynsWebView.CallBridge {
    private static final String TAG = NewURLFragment.class.getName();
    /**
     * Tapp id that reloadColormode treats specially: for this tab a dark location colour mode
     * alone does not select mode 1, only the system dark-mode check can.
     */
    public static final int infoCenterTappId = 393112;
    /**
     * Last colour mode applied to the views or sent to the page, 0 for light and 1 for dark or
     * transparent. The initial -1 matches neither, so the first reloadColormode call always acts.
     */
    private int currentColorMode = -1;
    private boolean menuOpend;
    /**
     * Swipe-to-refresh wrapper around the page. getWebView returns its inner ChaynsWebView, or
     * null while this field is still null before the first onCreateView.
     */
    private ChaynsSwipeToRefreshWebView m_webView;
    private RelativeLayout m_rootLayout;
    /**
     * When set, onPause and onResume only unregister or register the inner web view with the
     * EventBus instead of pausing and resuming it.
     */
    private boolean m_IamKioskMode;
    /**
     * True between onResume and onPause; onScroll ignores every event while it is false.
     */
    private boolean mTappVisibile;
    /**
     * Set by forceLoad and cleared in onCreateView, where it makes the first setup load the URL
     * even for a tab that does not load on first show.
     */
    private boolean m_forceReload;
    private boolean showFragment;
    /**
     * Vertical offset from the latest onScroll. A value of 0 means the page is at the top, which
     * makes setBackgroundColor give the header the page colour and a transparent border.
     */
    private int lastScrollY;
    /**
     * Each of these flags is read from the arguments in onCreate, defaults to false, and when true
     * switches off one feature during onCreateView's setup.
     */
    private boolean withoutPrrogressBar;
    private boolean withoutBackgorundIcon;
    private boolean withoutErrorPage;
    private boolean withoutLongLoadTimeout;
    private boolean withoutCodesAPI;

    /**
     * Web view state saved in onPause. When it is non-null, onCreateView restores from it instead
     * of loading the URL, and onCreate skips reading the arguments again.
     */
    private Bundle m_webViewBundle;
    /**
     * True when the header is hidden: the root's top margin is then 0 and the web view is pushed
     * down by the status bar height instead.
     */
    private boolean hideHeader = false;
    private View m_dummyHeader;
    private ProgressBar mpbURLTabLoading;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registered here and unregistered only in onDestroy, so the registration spans the
        // fragment's retained lifetime rather than each view.
        EventBus.getInstance().register(this);

        this.setRetainInstance(true);
        Bundle args = getArguments();
        // Arguments are read only while no saved bundle exists; once onPause has stored one, the
        // fields already hold their values.
        if (args != null && m_webViewBundle == null) {
            try {
                // Any exception while reading the arguments is only printed, which can leave mTab
                // null. onCreateView then dereferences the tab, so a missing tab argument fails
                // there instead of here.
                mTab = args.getParcelable("TAB_ARGS_PARCEL");

                withoutPrrogressBar = args.getBoolean("TAB_WITOUT_PROGRESS_BAR", false);
                withoutBackgorundIcon = args.getBoolean("TAB_WITOUT_BACKGOUND_ICON", false);
                withoutErrorPage = args.getBoolean("TAB_WITHOUT_ERROR_PAGE", false);
                withoutLongLoadTimeout = args.getBoolean("TAB_WITHOUT_LONG_LOAD_TIMEOUT", false);
                withoutCodesAPI = args.getBoolean("TAB_WITHOUT_CODES_API", false);
                showFragment = args.getBoolean("SHOWFRAGMENT", false);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        // If an inner web view already exists, its tab is marked as not loaded so that
        // onCreateView decides afresh whether to load it.
        if (getWebView() != null && getWebView().getTag() instanceof Tab) {
            ((Tab) getWebView().getTag()).setUrlLoaded(false);
        }
    }

    /**
     * Returns the retained root layout, which is null until onCreateView first runs.
     */
    public RelativeLayout getUrlTappFragmentLayout() {
        return m_rootLayout;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout and web view are built only once per retained instance. Later calls return
        // the same m_rootLayout, so none of the setup below runs again.
        if (m_rootLayout == null) {
            m_rootLayout = (RelativeLayout) inflater.inflate(R.layout.url_tapp_fragment, container, false);

            RelativeLayout layout = m_rootLayout.findViewById(R.id.rlTappPlaceholderContainer);
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) layout.getLayoutParams();

            try {
                // In the intercom thread screen with an action bar the root gets no top margin. In
                // the main activity it gets the standard margin, unless the screen is small, where
                // hideHeader is set and the margin drops to 0. The two branches cast the root's
                // params to different types, and any exception here is only printed, so the
                // inflated margins stay in place.
                if (getActivity() instanceof IntercomThreadActivity && ((AppCompatActivity) getActivity()).getSupportActionBar() != null) {
                    final int topMargin = 0;
                    FrameLayout.LayoutParams tappContainerParams = (FrameLayout.LayoutParams) m_rootLayout.getLayoutParams();
                    tappContainerParams.topMargin = topMargin;
                } else if (getActivity() instanceof SlitteActivity) {
                    final int topMargin = (int) getResources().getDimension(R.dimen.newurlfragment_top_margin);
                    hideHeader = (SlitteActivity.getInstance() != null) && SlitteActivity.getInstance().isScreenSmall();
                    ((RelativeLayout.LayoutParams) m_rootLayout.getLayoutParams()).topMargin = (hideHeader) ? 0 : topMargin;
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            // The placeholder container gets a top margin only when the tab manager reports a
            // title image.
            if (TabManager.getINSTANCE().isWithTitleImage()) {
                int tagTopMargin = (int) getResources().getDimension(R.dimen.placeholder_top_margin);
                params.topMargin = tagTopMargin;
            } else {
                params.topMargin = 0;
            }

            mpbURLTabLoading = m_rootLayout.findViewById(R.id.pbURLTabLoading);
            CounterFab fabWebView = m_rootLayout.findViewById(R.id.fabWebView);

            // An existing web view's tag takes precedence over mTab, so a tab given through setTab
            // wins. tab must be non-null from here on, because isChaynsIdTapp and later calls
            // dereference it without a check.
            Tab tab = mTab;
            if (getWebView() != null && getWebView().getTag() instanceof Tab) {
                tab = (Tab) getWebView().getTag();
            }

            // The progress fill is the title colour with half its alpha. For example, an opaque
            // title with alpha 255 gives round(127.5) = 128.
            int alphaColor = getColorWithAlpha(ColorManager.getINSTANCE().getTitle(), 0.5f);
            int color = ColorManager.getINSTANCE().getProgressBarBackground();
            // Tabs flagged by isChaynsIdTapp get a white progress track instead of the configured
            // background colour.
            if (tab.isChaynsIdTapp()) {
                color = Color.WHITE;
            }
            mpbURLTabLoading.setBackgroundColor(color);

            mpbURLTabLoading.getProgressDrawable().setColorFilter(alphaColor,
                    PorterDuff.Mode.SRC_ATOP);
            // The container is tagged with the tab before the new wrapper is built around that
            // same container.
            layout.setTag(tab);

            // Any previous inner web view is destroyed before the new wrapper replaces m_webView.
            if (getWebView() != null) {
                getWebView().destroy();
            }
            // The progress bar is tinted first and then dropped, so the wrapper is built without
            // one, and recalculateView and the injected-header branch below skip it.
            if (withoutPrrogressBar) {
                mpbURLTabLoading = null;
            }

            m_webView = new ChaynsSwipeToRefreshWebView(this.getActivity(), layout, mpbURLTabLoading, fabWebView, this, tab);
            m_webView.setOverScrollMode(View.OVER_SCROLL_NEVER);
            if (m_webView.getRefreshView() != null) {
                m_webView.getRefreshView().setOverScrollMode(View.OVER_SCROLL_NEVER);

                ChaynsWebView refreshableView = m_webView.getRefreshView();
                if (withoutErrorPage) {
                    refreshableView.disableChaynsWebViewClientErrorPage();
                }
                if (withoutLongLoadTimeout) {
                    refreshableView.disableChaynsWebViewClientLongLoadTimeout();
                }
            }
            layout.setVisibility(View.VISIBLE);

            ImageView layoutWithBackground = layout.findViewById(R.id.itvTappBackground);

            if (SlitteApp.Companion.isChaynsApp()) {
                if (TabManager.getINSTANCE().findFirstTappInGroup(SlitteApp.Companion.getAppContext().getResources().getInteger(R.integer.general_group_tappid)) != null) {
                    int generalId = TabManager.getINSTANCE().findFirstTappInGroup(SlitteApp.Companion.getAppContext().getResources().getInteger(R.integer.general_group_tappid)).getTappID();
                }

                // With isChaynsApp true, the background image view becomes visible only for tabs
                // that load on first show.
                if (tab != null && tab.loadOnFirstShow()) {
                    layoutWithBackground.setVisibility(View.VISIBLE);
                }
            }

            if (SlitteApp.Companion.isChaynsApp()) {
                if (container != null && getActivity() instanceof SlitteActivity) {
                    ViewGroup.MarginLayoutParams lpView = (ViewGroup.MarginLayoutParams) container.getLayoutParams();
                    SlitteApp.Companion.getStatusBarHeight();
                    float scale = Resources.getSystem().getDisplayMetrics().density;
                }
            }

            // When the header is hidden inside the main activity, the web view starts below the
            // status bar; otherwise it fills the container with no offset.
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            lp.topMargin = (hideHeader && (getActivity() instanceof SlitteActivity)) ? SlitteApp.Companion.getStatusBarHeight() : 0;
            m_webView.setLayoutParams(lp);
            // Colours are not applied while the host is TobitLoginActivity.
            if (!(getActivity() instanceof TobitLoginActivity)) {
                setBackgroundColor();
            }

            // m_dummyHeader and urlTappContainer refer to the same view, and the wrapper is added
            // as its child.
            m_dummyHeader = m_rootLayout.findViewById(R.id.llUrlTappContainer);

            RelativeLayout urlTappContainer = m_rootLayout.findViewById(R.id.llUrlTappContainer);

            urlTappContainer.addView(m_webView);

            // Applies kiosk mode that setIamKioskMode may have stored before this web view
            // existed.
            if (getWebView() != null) {
                getWebView().setKioskMode(m_IamKioskMode);
            }

            // With an injected header, the pull-to-refresh spinner starts below the action bar and
            // travels a further 50 pixels, and this fragment is registered to receive onScroll
            // events.
            if (tab.isInjectHeader()) {
                m_webView.setProgressViewOffset(true, ActionBarManager.getActionBarHeight(), ActionBarManager.getActionBarHeight() + 50);
                m_webView.getRefreshView().setOnScrollListener(this);
                if (mpbURLTabLoading != null) {
                    RelativeLayout.LayoutParams rl = (RelativeLayout.LayoutParams) mpbURLTabLoading.getLayoutParams();
                    mpbURLTabLoading.setLayoutParams(rl);
                }

            }

            // The URL is lowercased before the check, so the marker disables pull-to-refresh in
            // any letter case.
            if (tab != null && tab.getUrl() != null && tab.getUrl().toLowerCase().contains("##disablepulltorefresh##")) {
                m_webView.setPullToRefreshEnabled(false);
            }

            // With no saved state there is no page to restore, so a tab flagged as loaded is reset
            // on both tab and the web view's tag, and the load decision below runs afresh.
            if (m_webViewBundle == null && tab.isUrlLoaded()) {
                tab.setUrlLoaded(false);
                ((Tab) getWebView().getTag()).setUrlLoaded(false);
            }

            // A tab that is not yet loaded and either loads on first show or was forced gets its
            // saved state restored, or else its URL loaded. Otherwise only an existing bundle is
            // restored; without one, the web view is left with no page here.
            if (!tab.isUrlLoaded() && (tab.loadOnFirstShow() || this.m_forceReload)) {
                this.m_forceReload = false;

                if (m_webViewBundle != null) {
                    m_webView.restoreState(m_webViewBundle);
                } else {
                    // isChaynsApp builds load the plain URL. Other builds send a bearer token when
                    // the user has one, plus the app version code as a header. Only this
                    // fresh-load path marks the tab as loaded; the restore paths do not.
                    if (SlitteApp.Companion.isChaynsApp()) {
                        getWebView().loadUrl(tab.getUrl());
                    } else {
                        Map<String, String> headers = new HashMap<>();
                        // requireNonNull throws if no login manager instance exists, and that
                        // exception is not caught inside onCreateView.
                        String webToken = Objects.requireNonNull(LoginManager.Companion.getInstance()).getWebToken();
                        if (webToken != null) {
                            headers.put("Authorization", "Bearer " + webToken);
                        }
                        headers.put("X-mychanys", (StaticMethods.getVersionCode(Objects.requireNonNull(SlitteApp.Companion.getAppContext())) + ""));

                        getWebView().loadUrl(tab.getUrl(), headers);
                    }
                    ((Tab) getWebView().getTag()).setUrlLoaded(true);
                }
            } else {
                if (m_webViewBundle != null) {
                    m_webView.restoreState(m_webViewBundle);
                }
            }

        }
        // The same root is returned on every call, including after the retained fragment is
        // attached to a new activity.
        return m_rootLayout;
    }

    /**
     * Picks mode 1 only with isChaynsApp true inside the main activity, when the system is in dark
     * mode or, for any tab except infoCenterTappId, the location colour mode is dark; otherwise
     * mode 0. When that differs from currentColorMode, the page is told through its
     * design-settings callback, or, if it has none, reloaded with its URL params replaced. For
     * example, starting from -1 with a light setting, mode 0 differs, so the page is notified and
     * the field becomes 0; an identical second call then does nothing.
     */
    public void reloadColormode() {
        int mode = 0;

        if (SlitteApp.Companion.isChaynsApp() && SlitteActivity.getInstance() != null && getActivity() instanceof SlitteActivity) {
            if (((mTab == null || mTab.getTappID() != infoCenterTappId) && SlitteActivity.getInstance() != null && SlitteActivity.getInstance().getLocationColorMode() == ColorManager.MODE.DARK) || SlitteApp.Companion.isDarkModeOn(SlitteActivity.getInstance())) {
                mode = 1;
            }
        }

        if (getWebView() != null && mode != currentColorMode) {
            if (getWebView().getChaynsWebView() != null && getWebView().getChaynsWebView().hasCallback(ChaynsWebViewCallback.DESIGN_SETTING_CHANGE)) {
                try {
                    DesignSettingsChanged.DesignSettingsResponse response = new DesignSettingsChanged.DesignSettingsResponse(mode);
                    getWebView().getChaynsWebView().getCallback(ChaynsWebViewCallback.DESIGN_SETTING_CHANGE).callback(response);
                } catch (Exception ex) {
                    ex.printStackTrace();
                    Log.e(TAG,ex,"Update color exception");
                }
            } else {
                Handler mainHandler = new Handler(Looper.getMainLooper());
                // The reload runs on the main thread and reads mTab's URL, so mTab must be set
                // whenever the page has no design-settings callback.
                mainHandler.post(() -> getWebView().loadUrl(SlitteURLHelper.replaceURLParams(mTab.getUrl())));
            }

            // Stored even when the callback threw, so a failed notification is not retried until
            // the mode changes again.
            currentColorMode = mode;
        }

    }

    /**
     * Colours the web view, root and main header from the colour mode and the scroll position,
     * then sets the status bar text and currentColorMode. A dark location or system mode gives
     * dark backgrounds with white header text, light gives light backgrounds with black text, and
     * any other host or non-isChaynsApp build gives transparent backgrounds with white text,
     * counted as mode 1. It does nothing before the view is built or while detached from an
     * activity.
     */
    public void setBackgroundColor() {
        if (m_webView != null && getActivity() != null) {
            int defaultUrlFragmentColor = ContextCompat.getColor(getActivity(), R.color.fragment_background_light_mode);

            int mode = 0;

            if (SlitteApp.Companion.isChaynsApp() && SlitteActivity.getInstance() != null && (getActivity() instanceof SlitteActivity || getActivity() instanceof IntercomThreadActivity || getActivity() instanceof WebActivity)) {

                if ((SlitteActivity.getInstance() != null && SlitteActivity.getInstance().getLocationColorMode() == ColorManager.MODE.DARK) || SlitteApp.Companion.isDarkModeOn(SlitteActivity.getInstance())) {
                    m_webView.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.fragment_background_dark_mode));
                    m_rootLayout.setBackgroundColor(ContextCompat.getColor(this.getActivity(), R.color.fragment_background_dark_mode));

                    int backgroundColor;
                    int borderColor;
                    // Once the page is scrolled away from the top, the header takes the bottom-bar
                    // background and border colours; at the top it matches the page background
                    // with a transparent border.
                    if (lastScrollY != 0) {
                        borderColor = ContextCompat.getColor(getActivity(), R.color.custom_bootom_nav_bar_border_dark_mode);
                        backgroundColor = ContextCompat.getColor(getActivity(), R.color.custom_bootom_nav_bar_background_dark_mode);
                    } else {
                        backgroundColor = ContextCompat.getColor(getActivity(), R.color.fragment_background_dark_mode);
                        borderColor = Color.TRANSPARENT;
                    }

                    if (SlitteActivity.getInstance() != null) {

                        SlitteActivity.getInstance().setHeaderBackground(backgroundColor, borderColor);
                        SlitteActivity.getInstance().setHeaderTextColor(Color.WHITE);
                    }
                    mode = 1;
                } else {
                    m_webView.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.fragment_background_light_mode));
                    m_rootLayout.setBackgroundColor(ContextCompat.getColor(this.getActivity(), R.color.fragment_background_light_mode));

                    int backgroundColor;
                    int borderColor;
                    if (lastScrollY != 0) {
                        borderColor = ContextCompat.getColor(getActivity(), R.color.custom_bootom_nav_bar_border_light_mode);
                        backgroundColor = ContextCompat.getColor(getActivity(), R.color.custom_bootom_nav_bar_background_light_mode);
                    } else {
                        backgroundColor = ContextCompat.getColor(getActivity(), R.color.fragment_background_light_mode);
                        borderColor = Color.TRANSPARENT;
                    }

                    if (SlitteActivity.getInstance() != null) {
                        SlitteActivity.getInstance().setHeaderBackground(backgroundColor, borderColor);
                        SlitteActivity.getInstance().setHeaderTextColor(Color.BLACK);
                    }
                }
            } else {
                m_webView.setBackgroundColor(Color.TRANSPARENT);
                m_rootLayout.setBackgroundColor(Color.TRANSPARENT);
                if (SlitteActivity.getInstance() != null) {
                    SlitteActivity.getInstance().setHeaderBackground(Color.TRANSPARENT, Color.TRANSPARENT);
                    SlitteActivity.getInstance().setHeaderTextColor(Color.WHITE);
                }
                mode = 1;
            }
            // The flag passed follows the mode chosen above, so the transparent case is handled
            // like dark.
            SlitteApp.Companion.setStatusBarTextColor(getActivity(), mode == 1);
            // Recording the mode here lets a following reloadColormode skip notifying the page
            // when the mode has not changed.
            currentColorMode = mode;
        }
    }

    /**
     * Re-injects the header into the page. For tabs with an injected header and a progress bar, it
     * also moves the refresh spinner and the progress bar down by the current action bar height.
     */
    public void recalculateView() {
        if (getWebView() != null) {
            getWebView().injectHeader();
            if (mTab != null && mTab.isInjectHeader() && m_webView != null && mpbURLTabLoading != null) {
                m_webView.setProgressViewOffset(true, ActionBarManager.getActionBarHeight(), ActionBarManager.getActionBarHeight() + 50);
                RelativeLayout.LayoutParams rl = (RelativeLayout.LayoutParams) mpbURLTabLoading.getLayoutParams();
                rl.setMargins(0, ActionBarManager.getActionBarHeight(), 0, 0);
                mpbURLTabLoading.setLayoutParams(rl);
            }
        }
    }

    /**
     * Sets a bottom margin of 10 to force a layout pass, then sets it back after 100 ms. The old
     * value is the web view's current bottom margin.
     */
    public void forceRerenderWebview() {
        try {
            ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) m_webView.getLayoutParams();
            // Captured before the change so that the delayed task can put it back. The task reads
            // m_webView again when it runs, so it acts on whatever wrapper the field holds 100 ms
            // later.
            final Integer old = lp.bottomMargin;
            lp.bottomMargin = 10;
            m_webView.setLayoutParams(lp);

            // The no-argument Handler binds to the calling thread's looper, so this must run on a
            // looper thread such as the main thread. Otherwise the constructor throws after the
            // margin is already 10, and the catch only prints the exception.
            new Handler().postDelayed(new Runnable() {
                public void run() {
                    ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) m_webView.getLayoutParams();
                    lp.bottomMargin = old;
                    m_webView.setLayoutParams(lp);
                }
            }, 100);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            // Removes the wrapper's children, then clears history and cache, including disk files,
            // and destroys the inner web view. Failures are only printed, so the EventBus
            // unregister below still runs.
            if (m_webView != null) {
                ChaynsWebView out = m_webView.getRefreshView();
                if (out != null) {
                    m_webView.removeAllViews();
                    out.clearHistory();
                    out.clearCache(true);
                    out.destroy();
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        try {
            EventBus.getInstance().unregister(this);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        Log.v(TAG, "onActivityCreated");
        super.onActivityCreated(savedInstanceState);
        if (savedInstanceState != null) {
            Log.v(TAG, "savedInstanceState war nicht null");
        }
        // Returns early with a warning when no tab came from the arguments, or when its URL is
        // null or empty, since TextUtils.isEmpty covers both.
        if (mTab == null) {
            Log.w(TAG, "onActivityCreated - Args waren null!");
            return;
        }
        if (TextUtils.isEmpty(mTab.getUrl())) {
            Log.w(TAG, "onActivityCreated - Kein URLTab");
            return;
        }

        // A chayns ID tab gets a fully transparent root.
        if (mTab != null && mTab.isChaynsIdTapp() && getView() != null) {
            getView().setBackgroundColor(Color.TRANSPARENT);
        }
    }

    /**
     * Switches between header shown and header hidden, only in the main activity and only when the
     * requested state differs from hideHeader. Hidden: the root loses its top margin, the web view
     * is offset by the status bar height, and the status bar colour and text follow the dark check
     * from the system or location mode. Shown: the root gets the standard margin and the web view
     * none.
     */
    public void resizeHeaderFragment(boolean hide) {
        if (m_rootLayout != null && getActivity() instanceof SlitteActivity) {
            if (hideHeader != hide) {
                hideHeader = hide;
                final int topMargin = (int) getResources().getDimension(R.dimen.newurlfragment_top_margin);
                int topMarginMyChanys = 0;

                if (hideHeader) {
                    topMarginMyChanys = SlitteApp.Companion.getStatusBarHeight();
                    boolean isDarkTheme = SlitteApp.Companion.isDarkModeOn(getActivity()) || (SlitteActivity.getInstance() != null && SlitteActivity.getInstance().getLocationColorMode() == ColorManager.MODE.DARK);

                    SlitteApp.Companion.setStatusBarColor(getActivity(), isDarkTheme);
                    SlitteApp.Companion.setStatusBarTextColor(getActivity(), isDarkTheme);
                }

                ((RelativeLayout.LayoutParams) m_rootLayout.getLayoutParams()).topMargin = (hideHeader) ? 0 : topMargin;
                // A fresh params object replaces the web view's params, so any other margin, such
                // as the temporary bottom margin from forceRerenderWebview, is dropped.
                RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

                lp.topMargin = (hideHeader) ? topMarginMyChanys : 0;
                if (m_webView != null) {
                    m_webView.setLayoutParams(lp);
                }
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        mTappVisibile = true;
        // In the main activity with the smart client hidden, a visible tab whose preload status is
        // stored as true becomes the current tapp in the app, the tab manager and the bottom
        // navigation.
        if (mTab != null && this.isVisible() && getActivity() instanceof SlitteActivity && (SlitteActivity.getInstance() == null || SlitteActivity.getInstance().isSmartClientVisible() == false)) {
            if (SlitteActivity.getInstance() != null && SlitteActivity.getInstance().getPreLoadPagesStatus().containsKey(mTab.getTappID())) {
                if ((boolean) SlitteActivity.getInstance().getPreLoadPagesStatus().get(mTab.getTappID())) {
                    SlitteApp.Companion.setCurrentTappId(mTab.getTappID());
                    TabManager.getINSTANCE().setCurrentTappId(mTab.getTappID());
                    SlitteActivity.getInstance().getCustomBottomNavigationView().selectTapp(mTab.getTappID());
                }
            }
        }

        if (getWebView() != null) {
            try {
                // Visible tabs outside kiosk mode resume the web view and the WebView timers,
                // which apply to all web views in the process. Hidden or kiosk tabs only register
                // the web view with the EventBus.
                if (!m_IamKioskMode) {
                    if (isVisible()) {
                        getWebView().resumeTimers();
                        getWebView().onResume();
                    } else {
                        try {
                            EventBus.getInstance().register(getWebView());
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                } else {
                    try {
                        EventBus.getInstance().register(getWebView());
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            if (mTab != null && mTab.getTappID() > 0) {
                // Queued push notifications for this tapp id are fetched only for a positive id
                // and while the page is not loading; otherwise nothing is fetched here.
                if (m_webView != null && m_webView.getRefreshView() != null && !m_webView.getRefreshView().isWebViewLoading()){
                    ArrayList<JsonPushEventModel> notificationList = C2DMMessageManager.getInstance().getAndRemoveGroupedNotifications(String.valueOf(mTab.getTappID()));
                    if (notificationList != null && notificationList.size() > 0) {
                        for (JsonPushEventModel model : notificationList) {
                            if (model != null) {
                                // Each non-null model is serialised by Gson into the script and
                                // attached as chaynsData to a bubbling chaynsPush CustomEvent that
                                // is dispatched on window.
                                String js = "var chaynsEventPush = new CustomEvent('chaynsPush',{bubbles: true});" +
                                        "if (typeof chaynsEventPush != 'undefined'){" +
                                        "chaynsEventPush.chaynsData = " + new Gson().toJson(model) + ";window.dispatchEvent(chaynsEventPush);" +
                                        "}";

                                getWebView().evaluateJavascript(js, null);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Keeps the red, green and blue channels and scales only alpha, with rounding. For example,
     * ratio 0.5 turns alpha 200 into 100.
     */
    private int getColorWithAlpha(int color, float ratio) {
        int newColor = 0;
        int alpha = Math.round(Color.alpha(color) * ratio);
        int r = Color.red(color);
        int g = Color.green(color);
        int b = Color.blue(color);
        newColor = Color.argb(alpha, r, g, b);
        return newColor;
    }

    /**
     * Returns a power of two, at least 1, that keeps the decoded size at or above the request.
     * Example: a 4000x3000 image with a 500x500 request gives halves 2000 and 1500; size 1 passes,
     * so 2, then 1000 and 750 pass, so 4, and 500 and 375 fail, so the result is 4.
     */
    private int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {

        // Raw height and width of image
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;

        if (height > reqHeight || width > reqWidth) {
            final int halfHeight = height / 2;
            final int halfWidth = width / 2;

            // Double the sample size while both halved dimensions stay above the requested size
            while ((halfHeight / inSampleSize) > reqHeight && (halfWidth / inSampleSize) > reqWidth) {
                inSampleSize *= 2;
            }
        }
        return inSampleSize;
    }

    /**
     * Makes two passes over the file: the bounds-only pass fills outWidth and outHeight without
     * allocating pixels, then the real decode uses the computed sample size. The result is
     * whatever the second decodeFile returns, null when the file cannot be decoded.
     */
    private Bitmap decodeSampledBitmap(String pathName, int reqWidth, int reqHeight) {
        Bitmap bitmap = null;

        // First decode with inJustDecodeBounds = true to check dimensions
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(pathName, options);

        // Calculate inSampleSize
        options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);

        // Decode bitmap with inSampleSize set
        options.inJustDecodeBounds = false;
        bitmap = BitmapFactory.decodeFile(pathName, options);

        return bitmap;
    }

    @Override
    public void onPause() {
        super.onPause();
        mTappVisibile = false;
        if (getWebView() != null) {
            try {
                if (!m_IamKioskMode) {
                    final Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (!SlitteApp.Companion.isActivityInForeground() && getWebView() != null) {
                                getWebView().pauseTimers();
                            }
                        }
                    }, 1000);
                    getWebView().onPause();
                } else {
                    try {
                        EventBus.getInstance().unregister(getWebView());
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }

            } catch (Exception ex) {
                ex.printStackTrace();
            }

            // A new bundle replaces the previous one on every pause. It holds the tagged tab and
            // the web view state, which onCreateView restores.
            m_webViewBundle = new Bundle();
            Tab tab = (Tab) getWebView().getTag();
            m_webViewBundle.putParcelable("TAB_ARGS_PARCEL", tab);
            getWebView().saveState(m_webViewBundle);
        }
    }

    /**
     * Returns null until onCreateView has built the wrapper.
     */
    public ChaynsWebView getWebView() {
        if (m_webView != null) {
            return m_webView.getRefreshView();
        } else {
            return null;
        }
    }

    public ChaynsSwipeToRefreshWebView getRefreshableView() {
        return m_webView;
    }

    public boolean getRefreshableViewEnabled() {
        if (m_webView != null) {
            return m_webView.isEnabled();
        } else {
            return false;
        }
    }

    /**
     * Also re-tags an existing web view, and onCreateView prefers that tag over mTab.
     */
    public void setTab(Tab tab) {
        this.mTab = tab;
        if (getWebView() != null) {
            getWebView().setTag(this.mTab);
        }
    }

    /**
     * The flag is read only during onCreateView's first-time setup, so it must be set before the
     * view is first created.
     */
    public void forceLoad() {
        this.m_forceReload = true;
    }

    @Override
    public void onScroll(int dx, int dy) {
        if (!mTappVisibile) {
            return;
        }

        if (SlitteActivity.getInstance() != null && mTab != null) {
            if (lastScrollY == 0) {
                SlitteActivity.getInstance().changeHeaderColor(true);
            } else if (dy == 0) {
                SlitteActivity.getInstance().changeHeaderColor(false);
            }
        }

        SlitteActivity activity = null;
        if (getActivity() instanceof SlitteActivity) {
            activity = (SlitteActivity) getActivity();
        }

        if (activity != null) {
            // Scrolling is not forwarded to the activity while the tab manager reports the menu as
            // open.
            if (!TabManager.getINSTANCE().getMenuOpened()) {
                activity.onTappScroll(-(dy - lastScrollY), dy);
            }
        }

        lastScrollY = dy;

        // Runs after lastScrollY is updated, so the logo state follows the new offset.
        checkHeaderLogo(true);
    }

    /**
     * The threshold is a dimension resource read through the app context, else the activity, else
     * 0. With a threshold of 100, an offset of 150 shows the logo and 50 hides it.
     */
    public void checkHeaderLogo(boolean byScroll) {
        int headerImageThreshold;
        if (SlitteApp.Companion.getAppContext() != null) {
            headerImageThreshold = (int) SlitteApp.Companion.getAppContext().getResources().getDimension(R.dimen.show_header_logo_threshold);
        } else if (getActivity() != null) {
            headerImageThreshold = (int) getActivity().getResources().getDimension(R.dimen.show_header_logo_threshold);
        } else {
            headerImageThreshold = 0;
        }


        // At exactly the threshold the logo state does not change. Nothing happens without a
        // SlitteActivity instance.
        if (SlitteActivity.getInstance() == null) {
            return;
        }
        if (lastScrollY > headerImageThreshold) {
            SlitteActivity.getInstance().showHeaderLogo(true, byScroll);
        } else if (lastScrollY < headerImageThreshold) {

            SlitteActivity.getInstance().showHeaderLogo(false, byScroll);

        }
    }

    /**
     * Acts only in the main activity. It updates the logo from lastScrollY, recolours, and reports
     * the web view's own vertical offset to the activity as a scroll from 0 to that position.
     */
    public void onVisible() {
        FragmentActivity activity = getActivity();
        if (!(activity instanceof SlitteActivity)) {
            return;
        }

        checkHeaderLogo(false);

        SlitteActivity slActivity = (SlitteActivity) activity;
        ChaynsWebView webView = getWebView();
        if (webView == null) {
            return;
        }
        //Webview einfärben
        setBackgroundColor();
        //vertikal scrollen zurücksetzen
        int scrollPosY = webView.getScrollY();
        // scrollTo with the current position leaves the page in place, and an offset of 0 or less
        // snaps to the top. For example, an offset of 300 reports onTappScroll(-300, 300), while 0
        // reports onTappScroll(0, 0).
        if (scrollPosY > 0) {
            webView.scrollTo(0, scrollPosY);
            slActivity.onTappScroll(-scrollPosY, scrollPosY);
        } else {
            webView.scrollTo(0, 0);
            slActivity.onTappScroll(0, 0);
        }
    }

    /**
     * Stored so that onCreateView can apply it to a web view created later, and applied at once if
     * one already exists.
     */
    public void setIamKioskMode(boolean iamKioskMode) {
        m_IamKioskMode = iamKioskMode;
        if (getWebView() != null) {
            getWebView().setKioskMode(iamKioskMode);
        }
    }

    @Override
    public int getFABMargin() {
        return 0;
    }

    @Override
    public void scrollView(int scrollY) {
        if (getWebView() == null){
            return;
        }
        // Scrolls the page to an absolute offset without touching lastScrollY, so the logo check
        // below uses the offset onScroll last recorded.
        getWebView().scrollTo(0, scrollY);

        checkHeaderLogo(false);
    }

    @Override
    public void setMenuOpened(boolean isOpen) {
        this.menuOpend = isOpen;
    }
}
