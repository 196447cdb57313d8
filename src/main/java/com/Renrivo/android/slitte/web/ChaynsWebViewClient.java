/*
 * Drives page loading for one web view: it routes navigation requests, covers each load with a
 * placeholder, and can serve cached web resources. The constructor styles the placeholder from the
 * Tab stored in the container's tag, hides the web view and shows the placeholder. onPageStarted
 * then resets the error state, shows the placeholder again and posts a 60-second timeout, plus an
 * optional kiosk reload, on m_reloadHandler. onPageFinished cancels the timeout, cross-fades the
 * placeholder into the page and runs follow-up scripts. onReceivedError or the timeout sets
 * m_errorWhileLoading and shows a tap-to-retry screen; the about:blank load that follows an error
 * is ignored by onPageStarted. The flags m_errorWhileLoading and m_loadingStarted carry state from
 * one callback to the next.
 */
package com.Renrivo.android.slitte.web;

import android.animation.Animator;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.net.MailTo;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.webkit.JavascriptInterface;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.IconTextView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.graphics.drawable.DrawableCompat;

import com.Renrivo.android.colors.ColorManager;
import com.Renrivo.android.colors.ColorManager.MODE;
import com.Renrivo.android.helpers.NetworkUtils;
import com.Renrivo.android.helpers.SlitteURLHelper;
import com.Renrivo.android.helpers.StaticMethods;
import com.Renrivo.android.icons.iconify.FAIcon;
import com.Renrivo.android.icons.iconify.FAIconManager;
import com.Renrivo.android.icons.iconify.Iconify;
import com.Renrivo.android.slitte.R;
import com.Renrivo.android.slitte.SlitteActivity;
import com.Renrivo.android.slitte.SlitteApp;
import com.Renrivo.android.slitte.data.FileManager;
import com.Renrivo.android.slitte.data.model.GlobalInformation;
import com.Renrivo.android.slitte.data.model.Tab;
import com.Renrivo.android.slitte.data.model.WebviewResource;
import com.Renrivo.android.slitte.events.OnLoadFromCacheCompleteEvent;
import com.Renrivo.android.slitte.fragments.NewURLFragment;
import com.Renrivo.android.slitte.manager.ActionBarManager;
import com.Renrivo.android.slitte.manager.LoginManager;
import com.Renrivo.android.slitte.manager.ResourceManager;
import com.Renrivo.android.slitte.manager.SettingsManager;
import com.Renrivo.android.slitte.manager.TabManager;
import com.Renrivo.android.slitte.utils.Preferences;
import com.Renrivo.android.slitte.utils.events.EventBus;
import com.renrivo.utilities.logger.Log;
import com.renrivo.utilities.logger.LogData;

import java.io.InputStream;
import java.util.Objects;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Holds the load state of the single web view passed to the constructor. Its callbacks run in the
 * order start, then finish or error, for each navigation.
 */
public class ChaynsWebViewClient extends WebViewClient {

    private static final String TAG = ChaynsWebViewClient.class.getName();
    /**
     * Main-thread handler shared by all instances. Each constructor sets it again.
     * WebViewResizer.processHeight needs at least one client to have been built first, or this is
     * still null.
     */
    static Handler UIHandler;
    private Activity m_activity;
    private View m_rlTappPlaceholderContainer;
    /**
     * Pending kiosk auto-reload. It is kept so the next onPageStarted can cancel it before posting
     * a new one.
     */
    private Runnable m_reloadRunnable;
    /**
     * Bound to the constructor thread's looper. It runs both the reload and the long-load
     * runnables, so they execute on that thread.
     */
    private Handler m_reloadHandler;
    /**
     * Fires if a load has not finished within 60 seconds. onPageFinished cancels it after a load
     * without errors, and onReceivedError cancels it too.
     */
    private Runnable m_longLoadRunnable;
    /**
     * Set by onReceivedError or by the long-load timeout, and cleared only when a new non-blank
     * page starts. While it is true, onPageFinished skips all success handling.
     */
    private boolean m_errorWhileLoading;
    private ImageView m_itvTappImage;
    private TextView m_tvTappError;
    private IconTextView m_itvTappErrorIcon;
    /**
     * True from onPageStarted until a successful onPageFinished. The kiosk reload only fires while
     * it is true, and the placeholder fade-out requires it.
     */
    private boolean m_loadingStarted;
    /**
     * One-shot flag. doUpdateVisitedHistory consumes it on the next history update.
     */
    private boolean m_bToClearHistory = false;
    private boolean m_disableErrorPage = false;
    private boolean m_disableLongLoadTimeout = false;

    private NewChaynsRequestHandler m_requestHandler;

    /**
     * The container may be null (for example in dialogs); then every placeholder view stays null
     * and all placeholder handling is skipped. The container's tag must be a Tab or null,
     * otherwise the cast throws.
     */
    public ChaynsWebViewClient(Activity _activity, ChaynsWebView webView, View rlTappPlaceholderContainer) {
        m_activity = _activity;
        m_rlTappPlaceholderContainer = rlTappPlaceholderContainer;
        m_itvTappImage = m_rlTappPlaceholderContainer != null ? m_rlTappPlaceholderContainer.findViewById(R.id.itvTappBackground) : null;
        m_tvTappError = m_rlTappPlaceholderContainer != null ? m_rlTappPlaceholderContainer.findViewById(R.id.tvTappError) : null;
        m_itvTappErrorIcon = m_rlTappPlaceholderContainer != null ? m_rlTappPlaceholderContainer.findViewById(R.id.itvTappErrorIcon) : null;
        Tab t = m_rlTappPlaceholderContainer != null ? (Tab) m_rlTappPlaceholderContainer.getTag() : null;

        // A stored PREF_DARK_MODE_TEST value, when present, overrides the theme mode from the
        // settings.
        MODE mode = SettingsManager.getINSTANCE().getThemeMode();
        if (Preferences.exists(SlitteApp.Companion.getAppContext(), "PREF_DARK_MODE_TEST")){
             mode = Preferences.getPreference(SlitteApp.Companion.getAppContext(), "PREF_DARK_MODE_TEST", false) ? MODE.DARK : MODE.LIGHT;
        }

        // Title colour at 60 percent of its alpha. An opaque title (alpha 255) becomes alpha
        // round(153.0) = 153, with RGB unchanged.
        int textColor = getColorWithAlpha(ColorManager.getINSTANCE().getTitle(), 0.6f);
        if (m_rlTappPlaceholderContainer != null && !SlitteApp.Companion.isChaynsApp()){
            m_rlTappPlaceholderContainer.setBackgroundColor(ColorManager.getINSTANCE().getTappBackground());
        }
        // With high text contrast, the dimmed colour is replaced by pure white in dark mode or
        // pure black in light mode.
        if (mode == MODE.DARK) {
            textColor = SlitteApp.Companion.isHighTextContrastEnabled() ? Color.WHITE : textColor;
        } else {
            textColor = SlitteApp.Companion.isHighTextContrastEnabled() ? Color.BLACK : textColor;
        }

        if (t != null) {

            if (m_itvTappImage != null) {

                if (t.isHideBackgroundIcon()){
                    m_itvTappImage.setVisibility(View.GONE);
                }else {
                    // A null style is passed on when the tab defines none.
                    Iconify.FAIconStyle iconStyle = t.getIconStyle() != null ? Iconify.FAIconStyle.fromInt(t.getIconStyle()) : null;
                    Bitmap bitmap = iconAsBitmap(t.getIcon(), iconStyle);

                    BitmapDrawable bitmapDrawable = new BitmapDrawable(m_activity.getResources(), bitmap);
                    // In the app variant with a light location colour mode, a fixed inactive
                    // colour tints the icon; otherwise the text colour computed above does.
                    if (SlitteApp.Companion.isChaynsApp() && SlitteActivity.getInstance() != null && SlitteActivity.getInstance().getLocationColorMode()  == MODE.LIGHT){
                        DrawableCompat.setTint(bitmapDrawable, m_activity.getResources().getColor(R.color.custom_bootom_nav_bar_inactive_light_mode));
                    }else {
                        DrawableCompat.setTint(bitmapDrawable, textColor);
                    }


                    if (SlitteApp.Companion.isChaynsApp()){
                        m_itvTappImage.setAlpha(0.3f);
                    }

                    m_itvTappImage.setImageDrawable(bitmapDrawable);
                }
            }

            if (m_itvTappErrorIcon != null) {
                // Retry icon for the error screen. It stays hidden until showErrorScreen reveals
                // it.
                m_itvTappErrorIcon.setText("{fa-repeat}");
                m_itvTappErrorIcon.setTextColor(textColor);
            }

        }

        if (m_tvTappError != null) {
            m_tvTappError.setTextColor(textColor);
        }

        // Looper.myLooper() is null on a thread without a looper, and the Handler constructor then
        // fails. The client must therefore be created on a looper thread.
        m_reloadHandler = new Handler(Looper.myLooper());

        // The web view starts hidden behind the visible placeholder, and onPageFinished reveals it
        // with a fade.
        webView.setVisibility(View.INVISIBLE);

        if (m_rlTappPlaceholderContainer != null) {
            m_rlTappPlaceholderContainer.setVisibility(View.VISIBLE);
        }

        m_requestHandler = new NewChaynsRequestHandler(m_activity, webView);

        if (SlitteApp.Companion.canWebViewDebugging()) {
            // Content debugging follows a preference that defaults to on, but only where the app
            // allows web view debugging at all.
            WebView.setWebContentsDebuggingEnabled(Preferences.getPreference(SlitteApp.Companion.getAppContext(), "PREF_WEBVIEW_DEBUGGING", true));
        }

        // If registration fails, the exception is ignored and construction continues.
        try {
            EventBus.getInstance().register(this);
        } catch (Exception ex) {
        }

        ResourceManager.Builder.build();

        UIHandler = new Handler(Looper.getMainLooper());
    }

    /**
     * Keeps the RGB channels and scales only alpha. For example, 0x80FF0000 with ratio 0.5 gives
     * alpha round(64.0) = 64, i.e. 0x40FF0000.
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


    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {

        Log.v(TAG, "shouldOverrideUrlLoading", new LogData().add("url", url));

        if (url == null)
            return false;

        try {

            // The match is case-insensitive and a substring match, so the call may appear anywhere
            // in the URL. m_requestHandler handles it, and the web view never navigates.
            if (url.toLowerCase().contains("slitte://chaynscall") || url.toLowerCase().contains("chayns://chaynscall")) {
                m_requestHandler.chaynsCall(url);
                return true;
            } else if (url.toLowerCase().startsWith("slitte://")) {
                return true;
            } else if (url.contains(".mp3")) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(Uri.parse(url), "audio/*");
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                view.getContext().startActivity(intent);
                view.stopLoading();
                view.clearView();

                return true;
            } else if (url.contains(".mp4") || url.contains(".3gp")) {

                if (url.contains("facebook.com")) {
                    if (url.contains("login.php")){
                        return false;
                    }else {
                        String videoUrl = url.substring(url.indexOf("!") + 1, url.length());
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setDataAndType(Uri.parse(videoUrl), "video/*");
                        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                        view.getContext().startActivity(intent);
                        view.stopLoading();
                        view.clearView();
                    }
                } else {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setDataAndType(Uri.parse(url), "video/*");
                    intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                    view.getContext().startActivity(intent);
                    view.stopLoading();
                    view.clearView();
                }


                return true;
            } else if (url.startsWith("tel:")) {
                Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
                view.getContext().startActivity(intent);
                return true;
            } else if (url.startsWith("mailto:")) {
                // Comma-separated To and Cc lists become arrays for the send intent; missing
                // fields become empty arrays or empty strings.
                MailTo mm = MailTo.parse(url);

                Intent i = new Intent(Intent.ACTION_SEND);
                i.setType("text/plain");

                i.putExtra(Intent.EXTRA_EMAIL, mm.getTo() == null ? new String[0] : mm.getTo().split(","));
                i.putExtra(Intent.EXTRA_CC, mm.getCc() == null ? new String[0] : mm.getCc().split(","));
                i.putExtra(Intent.EXTRA_SUBJECT, mm.getSubject() == null ? "" : mm.getSubject());
                i.putExtra(Intent.EXTRA_TEXT, mm.getBody() != null ? mm.getBody() : "");
                view.getContext().startActivity(i);

                return true;
            } else if (url.startsWith("intent://")) {
                Context context = view.getContext();
                // Clearing the component and selector and stripping the URI-grant flags leaves an
                // intent resolved only by action, data and the browsable category.
                Intent intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
                if (intent != null) {
                    intent.addCategory(Intent.CATEGORY_BROWSABLE);
                    intent.setComponent(null);
                    intent.setSelector(null);
                    intent.setFlags(intent.getFlags() & ~(Intent.FLAG_GRANT_READ_URI_PERMISSION
                            | Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                            | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION
                            | Intent.FLAG_GRANT_PREFIX_URI_PERMISSION));

                    PackageManager packageManager = context.getPackageManager();
                    ResolveInfo info = packageManager.resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY);
                    // An http or https target is not sent to another app; the web view loads its
                    // browser_fallback_url instead. A URI without a scheme makes requireNonNull
                    // throw, which ends in the toast path.
                    if (Objects.requireNonNull(intent.getScheme()).equals("https") || intent.getScheme().equals("http")) {
                        view.loadUrl(intent.getStringExtra("browser_fallback_url"));
                        return true;
                    } else if (info != null) {
                        context.startActivity(intent);
                    } else {
                        // No installed activity matches, so the fallback URL opens through a plain
                        // view intent.
                        String fallbackUrl = intent.getStringExtra("browser_fallback_url");
                        context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(fallbackUrl)));
                    }
                    return true;
                }

                // Falls back to normal loading if parsing yields no intent.
                return false;
            } else if (url.startsWith("http://") || url.startsWith("https://")) {

                return false;
            } else {
                // Any other scheme (market:, sms:, and so on) goes to the system. If no app
                // accepts it, the exception leads to the toast.
                view.getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                return true;
            }

        } catch (Exception ex) {
            ex.printStackTrace();
            Log.e(TAG, "shouldOverrideUrlLoading", new LogData().add("ex_message", ex.getMessage()));
            Toast.makeText(view.getContext(), SlitteApp.Companion.getAppContext().getResources().getString(R.string.no_app_found_to_handle_this), Toast.LENGTH_LONG).show();
            return false;
        }
    }

    @Override
    public void onPageStarted(final WebView view, final String url, Bitmap favicon) {

        // Drops the screenshot overlay unless the activity is still animating.
        if (SlitteActivity.getInstance() != null && !SlitteActivity.getInstance().isAnimating()){
            SlitteActivity.getInstance().hideWebviewScreenshot();
        }

        Log.v(TAG, "onPageStarted", new LogData().add("url", url));

        // The blank page loaded after a failed load (with the URL parameters the web view adds)
        // keeps the error state and error screen.
        if (m_errorWhileLoading && url != null && url.startsWith("about:blank")) {
            return;
        }

        m_loadingStarted = true;

        ((ChaynsWebView) view).setWebViewLoading(true);

        Tab t = null;

        m_errorWhileLoading = false;

        // Removes the retry click listener from a previous error so that taps during loading do
        // not start a reload.
        if (m_rlTappPlaceholderContainer != null){
            m_rlTappPlaceholderContainer.setOnClickListener(null);
        }

        if (view.getTag() instanceof Tab) {
            t = (Tab) view.getTag();
        }

        // A client built without a placeholder container (web dialog, plain views) has none to show.
        if (m_rlTappPlaceholderContainer != null) {
            m_rlTappPlaceholderContainer.setAlpha(1);
            m_rlTappPlaceholderContainer.setVisibility(View.VISIBLE);
        }

        // In the app variant, the background icon is shown again only if the general group has a
        // tapp.
        if (SlitteApp.Companion.isChaynsApp() && m_itvTappImage != null){
            if (TabManager.getINSTANCE().findFirstTappInGroup(SlitteApp.Companion.getAppContext().getResources().getInteger(R.integer.general_group_tappid)) != null){
                m_itvTappImage.setVisibility(View.VISIBLE);
            }
        }

        if (m_tvTappError != null) {
            m_tvTappError.setVisibility(View.GONE);
        }

        if (m_itvTappErrorIcon != null) {
            m_itvTappErrorIcon.setVisibility(View.GONE);
        }

        // When a web view is restored and its tab already finished loading, the reset, placeholder
        // logic, timers and external-browser handling below are skipped. onPageFinished then
        // clears the restored flag.
        if (((ChaynsWebView) view).isRestoredState() && t != null && t.isUrlLoaded()) {
            return;
        }

        int cacheMode = view.getSettings().getCacheMode();

        if (t != null) {
            t.setUrlLoaded(false);
        }

        // Navigating away from the view's original URL resets the view.
        if (view.getOriginalUrl() != null && !view.getOriginalUrl().equalsIgnoreCase(url)) {
            ((ChaynsWebView) view).reset();
        }

        ((ChaynsWebView) view).setFullHeight(url.toLowerCase().contains("fullheight=1"));

        if (m_activity != null && m_activity instanceof SlitteActivity) {
            ((SlitteActivity) m_activity).showActionBar();
        }

        // Makes the page transparent so onPageFinished can fade it in from 0. The tab with id
        // 251441 is exempt.
        if (t != null && t.getTappID() != 251441) {
            view.setAlpha(0);
        }

        // Applies only with default caching. A tab named "About" (any case) shows no placeholder;
        // every other tab shows it in front of the invisible page.
        if (m_rlTappPlaceholderContainer != null && t != null && cacheMode == WebSettings.LOAD_DEFAULT) {
            if (t.getName() != null && t.getName().equalsIgnoreCase("About")) {
                m_rlTappPlaceholderContainer.setVisibility(View.GONE);
            } else {
                if (t.getTappID() != 251441) {
                    view.setVisibility(View.INVISIBLE);
                }
                m_rlTappPlaceholderContainer.setVisibility(View.VISIBLE);
            }
        }

        ((ChaynsWebView) view).getChaynsWebView().hideFabButton();

        // Tabs with browser "extern" (any case) open the URL in an external app, and the in-app
        // load is stopped.
        if (t != null && !TextUtils.isEmpty(t.getBrowser()) && t.getBrowser().toLowerCase().equals("extern")) {
            view.getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
            view.stopLoading();
            view.clearView();
        } else {
            super.onPageStarted(view, url, favicon);
        }

        if (!m_disableLongLoadTimeout) {

            // Kiosk auto-reload delay is in seconds; for example, 30 becomes 30000 ms. The tab's
            // own URL is reloaded, not the current one, and only if this load has not finished by
            // then.
            if (((ChaynsWebView) view).isKioskMode() && SlitteApp.Companion.getAppModeSettings() != null && SlitteApp.Companion.getAppModeSettings().getAutomaticReload() > 0) {
                if (m_reloadRunnable != null) {
                    m_reloadHandler.removeCallbacks(m_reloadRunnable);
                }

                String reloadUrl = url;
                if (t != null) {
                    reloadUrl = t.getUrl();
                }

                final String rUrl = reloadUrl;

                m_reloadRunnable = () -> {
                    if (m_loadingStarted)
                        ((ChaynsWebView) view).loadUrl(rUrl);
                };

                m_reloadHandler.postDelayed(m_reloadRunnable, SlitteApp.Companion.getAppModeSettings().getAutomaticReload() * 1000);
            }

            if (m_longLoadRunnable != null) {
                m_reloadHandler.removeCallbacks(m_longLoadRunnable);
            }

            // After 60000 ms (60 s) without completion, the load counts as failed: it is stopped
            // and the retry screen is shown. Any earlier timeout is cancelled first, so at most
            // one is pending.
            m_longLoadRunnable = () -> {
                m_errorWhileLoading = true;
                view.stopLoading();
                showErrorScreen(view);
            };

            m_reloadHandler.postDelayed(m_longLoadRunnable, 60000);

        }

        if (SlitteApp.Companion.isChaynsApp() ) {
            boolean isLoggedIn = Objects.requireNonNull(LoginManager.Companion.getInstance()).isLoggedIn();
            if (!isLoggedIn){
                // The URL is built the same way as in onPageFinished and must match the started
                // URL exactly. The login dialog page then loads without scrollbars.
                String loginDialog = SlitteURLHelper.replaceURLParams(SettingsManager.getINSTANCE().getLoginDialogUrl() + "&initialHidden");
                if (loginDialog != null){
                    if (loginDialog.equals(url)){
                        ((ChaynsWebView)view).setVerticalScrollBarEnabled(false);
                        ((ChaynsWebView)view).setHorizontalScrollBarEnabled(false);
                    }
                }
            }
        }
    }

    /**
     * Also runs for the about:blank page after an error. Because m_errorWhileLoading is still set
     * then, the tab is not marked loaded and the success steps are skipped.
     */
    @Override
    public void onPageFinished(WebView view, String url) {
        Log.v(TAG, "onPageFinished", new LogData().add("url", url));

        ((ChaynsWebView) view).setWebViewLoading(false);

        Tab t = null;
        if (view.getTag() instanceof Tab) {
            t = (Tab) view.getTag();
        }

        if (SlitteApp.Companion.isChaynsApp() ) {
            boolean isLoggedIn = Objects.requireNonNull(LoginManager.Companion.getInstance()).isLoggedIn();
            if (!isLoggedIn){
                String loginDialog = SlitteURLHelper.replaceURLParams(SettingsManager.getINSTANCE().getLoginDialogUrl() + "&initialHidden");
                if (loginDialog != null){
                    // Once the login dialog page has loaded, a script hides the login.
                    if (loginDialog.equals(url)){
                        ((ChaynsWebView)view).evaluateJavascript("window.setLoginVisible(false)", null);
                    }
                }
            }
        }


        // Second half of the restored-state shortcut in onPageStarted: the flag is cleared once,
        // and the rest is skipped.
        if (((ChaynsWebView) view).isRestoredState() && t != null && t.isUrlLoaded()) {
            ((ChaynsWebView) view).setRestoredState(false);
            return;
        }

        ((ChaynsWebView) view).setRestoredState(false);

        if (t != null && !m_errorWhileLoading) {
            t.setUrlLoaded(true);
        }

        int cacheMode = view.getSettings().getCacheMode();

        if (!m_errorWhileLoading) {
            if (m_longLoadRunnable != null) {
                m_reloadHandler.removeCallbacks(m_longLoadRunnable);
            }
        }

        // Everything from here to the end of the method requires a placeholder container. Without
        // one, the scripts and callbacks below do not run, and m_loadingStarted stays true.
        if (!m_errorWhileLoading && m_rlTappPlaceholderContainer != null && cacheMode != WebSettings.LOAD_CACHE_ONLY) {
            // The fade runs only if the placeholder is still showing and this client started the
            // load. The placeholder fades out over 1000 ms while the page fades in, and it becomes
            // GONE when the animation ends or is cancelled.
            if (t != null && (t.getName() == null || !t.getName().equalsIgnoreCase("About"))
                    && m_rlTappPlaceholderContainer.getVisibility() != View.GONE && m_loadingStarted) {

                m_rlTappPlaceholderContainer.setAlpha(1);

                m_rlTappPlaceholderContainer.animate().alpha(0).setDuration(1000).setListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animator) {

                    }

                    @Override
                    public void onAnimationEnd(Animator animator) {
                        m_rlTappPlaceholderContainer.setVisibility(View.GONE);
                    }

                    @Override
                    public void onAnimationCancel(Animator animator) {
                        m_rlTappPlaceholderContainer.setVisibility(View.GONE);
                    }

                    @Override
                    public void onAnimationRepeat(Animator animator) {

                    }
                });

                view.setVisibility(View.VISIBLE);
                view.animate().alpha(1).setDuration(1000);
            }

            // Without a network connection, focus is not requested and the onLoad/onFocus
            // visibility event is not sent.
            if (StaticMethods.hasNetworkConnection(SlitteApp.Companion.getAppContext())) {
                super.onPageFinished(view, url);
                view.requestFocus(View.FOCUS_DOWN);

                ((ChaynsWebView) view).getChaynsWebView().tappVisibilityChanged("onLoad", "onFocus");
            }

            if (cacheMode == WebSettings.LOAD_CACHE_ONLY) {
                if (view instanceof ChaynsWebView)
                    ((ChaynsWebView) view).onLoadFromCacheComplete(new OnLoadFromCacheCompleteEvent(url, view));
            }

            // When requested by the view, passes the tab's global information to the page's
            // document-ready function.
            if (view instanceof ChaynsWebView && ((ChaynsWebView) view).isSendDocumentReady()) {
                ((ChaynsWebView) view).evaluateJavascript("ChaynsDocumentReady(" + GlobalInformation.getGlobalInformation(t).toString() + ")", null);
            }

            // One-shot history clear requested on the view; the view flag is reset right after.
            if (view instanceof ChaynsWebView && ((ChaynsWebView) view).isClearHistory()) {
                view.clearHistory();
                ((ChaynsWebView) view).setClearHistory(false);
            }

            // A callback name registered for this tapp is called once as a script function and
            // then removed.
            if (t != null && SlitteApp.Companion.getTappCallbacks(t.getTappID()) != null) {
                String callbackName = SlitteApp.Companion.getTappCallbacks(t.getTappID());
                view.evaluateJavascript(callbackName + "()", null);
                SlitteApp.Companion.removeTappCallbacks(t.getTappID());
            }


            // Script, window, about and chrome URLs are ignored. For other pages, the tab's loaded
            // state is checked after one second on the current thread's looper.
            if (t != null && !url.startsWith("javascript") && !url.startsWith("window") && !url.startsWith("about") && !url.startsWith("chrome")) {
                Tab finalT = t;
                new Handler().postDelayed(() -> {
                    Log.d("MA-TEST", "OnPageFinished check tab: " + finalT.getTappID());
                    ((ChaynsWebView) view).checkChaynsLoaded(finalT.getTappID());

                }, 1000);
            }


            // Marks the load as finished, so a pending kiosk reload that fires later does nothing.
            m_loadingStarted = false;

            ((ChaynsWebView) view).callWebviewLoadedCallback(true);

            if (SlitteActivity.getInstance() != null && SlitteActivity.getInstance().getNavigationManager() != null) {
                Object f = SlitteActivity.getInstance().getNavigationManager().getCurrentFragment();
                // If a NewURLFragment is shown, calls its scrollView(0).
                if (f instanceof NewURLFragment) {
                    ((NewURLFragment) f).scrollView(0);
                }
            }

        }
    }

    /**
     * The flag is set before about:blank is loaded, so onPageStarted recognises that blank load
     * and keeps the error screen. The blank page is loaded only while a network is available;
     * offline, the failed page stays. The tab is marked unloaded, so a later restore does not skip
     * loading.
     */
    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        Log.v("WebViewClient", "onReceivedError", new LogData().add("errorCode", errorCode).add("description", description).add("failingUrl", failingUrl));
        m_errorWhileLoading = true;
        if (m_longLoadRunnable != null) {
            m_reloadHandler.removeCallbacks(m_longLoadRunnable);
        }
        showErrorScreen(view);
        view.stopLoading();
        if (NetworkUtils.isNetworkAvailable()) {
            view.loadUrl("about:blank");
        }
        if (view.getTag() instanceof Tab) {
            Tab t = (Tab) view.getTag();
            t.setUrlLoaded(false);
        }

        if (view instanceof ChaynsWebView) {
            ((ChaynsWebView) view).callWebviewLoadedCallback(false);
        }
    }


    /**
     * Does nothing without a placeholder or when error pages are disabled. It shows the error text
     * and icon with a 500 ms fade-in and fades out the background icon, which then becomes GONE. A
     * tap fades the text and icon out over 500 ms, hides them and reloads the URL of the Tab in
     * the view's tag; there is no reload when the tag holds no Tab.
     */
    private void showErrorScreen(WebView webView) {
        if (m_rlTappPlaceholderContainer != null && !m_disableErrorPage) {
            m_rlTappPlaceholderContainer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    AlphaAnimation fadeOut = new AlphaAnimation(1.0f, 0.0f);
                    fadeOut.setDuration(500);
                    fadeOut.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {
                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            m_itvTappErrorIcon.setVisibility(View.GONE);
                            m_tvTappError.setVisibility(View.GONE);

                            Tab t = (Tab) webView.getTag();

                            if (t != null) {
                                webView.loadUrl(t.getUrl());
                            }
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {
                        }
                    });
                    m_itvTappErrorIcon.startAnimation(fadeOut);
                    m_tvTappError.startAnimation(fadeOut);
                }
            });

            m_rlTappPlaceholderContainer.setAlpha(1);
            m_tvTappError.setVisibility(View.VISIBLE);
            m_itvTappErrorIcon.setVisibility(View.VISIBLE);
            AlphaAnimation fadeIn = new AlphaAnimation(0.0f, 1.0f);
            fadeIn.setDuration(500);
            m_itvTappErrorIcon.startAnimation(fadeIn);
            m_tvTappError.startAnimation(fadeIn);

            AlphaAnimation fadeOut = new AlphaAnimation(1.0f, 0.0f);
            fadeOut.setDuration(500);
            fadeOut.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    m_itvTappImage.setVisibility(View.GONE);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });

            m_itvTappImage.startAnimation(fadeOut);
        }
    }

    /**
     * When setToClearHistory was called, the next history update clears the back/forward list
     * instead of recording the visit, and the flag is consumed.
     */
    @Override
    public void doUpdateVisitedHistory(WebView view, String url, boolean isReload) {
        Log.v(TAG, "doUpdateVisitedHistory");
        if (!m_bToClearHistory) {
            super.doUpdateVisitedHistory(view, url, isReload);
        } else {
            m_bToClearHistory = false;
            view.clearHistory();
        }
    }

    /**
     * Serves a local copy only when caching is on in the settings and for the tab in the view's
     * tag. A null result lets the web view fetch the resource from the network.
     */
    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, String url) {

        if (SettingsManager.getINSTANCE().isResourceCaching()) {
            Tab t = null;

            if (view.getTag() instanceof Tab)
                t = (Tab) view.getTag();

            if (t != null && t.isResourceCaching()) {
                WebResourceResponse wr = getResource(url);
                if (wr != null) {
                    return wr;
                }
            }
        }

        return null;
    }

    public void setToClearHistory() {
        m_bToClearHistory = true;
    }

    /**
     * Looks up a cached record for the URL and opens the file named by its id under the app path
     * in "resources/webview". A missing record or file gives null. The encoding defaults to UTF-8.
     */
    private WebResourceResponse getResource(String url) {
        WebviewResource r = ResourceManager.getINSTANCE().getResource(url);
        if (r != null) {
            InputStream in = FileManager.getInputStream(FileManager.getAppPath(SlitteApp.Companion.getAppContext()) + "/resources/webview/" + r.getId());
            if (in != null) {
                return new WebResourceResponse(r.getMimeType(), r.getEncoding() != null ? r.getEncoding() : "UTF-8", in);
            }
        }
        return null;
    }

    /**
     * Renders the tab icon at the placeholder dimensions, in white for the app variant or in the
     * body text colour otherwise, with canvas padding. Any exception gives null.
     */
    private Bitmap iconAsBitmap(String icon, Iconify.FAIconStyle iconStyle) {
        try {
            final Resources resources = m_activity.getResources();

            FAIcon ic = FAIconManager.getInstance(SlitteApp.Companion.getAppContext()).getFAIcon(icon);
            return FAIconManager.getInstance(SlitteApp.Companion.getAppContext()).getBitmap(SlitteApp.Companion.getAppContext(),
                    ic,
                    iconStyle,
                    resources.getDimensionPixelSize(R.dimen.tapp_icon_placeholder_width),
                    resources.getDimensionPixelSize(R.dimen.tapp_icon_placeholder_height),
                    SlitteApp.Companion.isChaynsApp() ? Color.WHITE : ColorManager.getINSTANCE().getBodyText(),
                    false,
                    (int) resources.getDimension(R.dimen.tapp_icon_canvas_padding));
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return null;
    }

    /**
     * When set, showErrorScreen does nothing, although load failures are still recorded.
     */
    public void setDisableErrorPage(boolean disable) {
        m_disableErrorPage = disable;
    }

    /**
     * Must be set before a load starts; when set, onPageStarted posts neither the kiosk reload nor
     * the 60-second timeout.
     */
    public void setDisableLongLoadTimeout(boolean disable) {
        m_disableLongLoadTimeout = disable;
    }

    public boolean getErrorWhileLoading() {
        return m_errorWhileLoading;
    }



    /**
     * Script bridge that pads short page content. When the content is taller than the action bar
     * but shorter than the screen plus the action bar, padding-bottom makes up the difference.
     */
    public static class WebViewResizer {
        Context _context;
        ChaynsWebView chaynsWebView;
        float screenHeight;

        /**
         * The context must be an Activity, otherwise the cast throws. screenHeight ends up in
         * density-independent units: for example, 1920 pixels at density 3 gives 640.
         */
        public WebViewResizer(Context context, ChaynsWebView chaynsWebView){
            _context = context;
            this.chaynsWebView = chaynsWebView;

            Display display = ((Activity) _context).getWindowManager().getDefaultDisplay();
            Point size = new Point();
            display.getSize(size);

            screenHeight = size.y;
            DisplayMetrics metrics = new DisplayMetrics();
            ((Activity) _context).getWindowManager().getDefaultDisplay().getMetrics(metrics);
            float dpHeight = metrics.heightPixels / _context.getResources().getDisplayMetrics().density;
            screenHeight = dpHeight;
        }


        /**
         * The height argument is not used. After a one-second timer delay, the work is posted to
         * UIHandler on the main thread, where the web view may be read. For example, screen 640,
         * action bar 56 and content 500 give 640 + 56 - 500 = 196, so "padding-bottom:196px
         * !important" is appended. Content of 700 gives -4, and nothing is added.
         */
        @JavascriptInterface
        public void processHeight(String height) {
            new Timer().schedule(new TimerTask() {
                @Override
                public void run() {
                    UIHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            try{
                                int webviewHeight = chaynsWebView.getContentHeight();

                                if (webviewHeight > ActionBarManager.getActionBarHeightForWebView()) {
                                    int bottomPadding = (int) (screenHeight + ActionBarManager.getActionBarHeightForWebView() - webviewHeight);

                                    System.out.println("screenHeight: " + screenHeight + ", webviewHeight: " + webviewHeight + ", bottomPadding: " + bottomPadding);

                                    if (bottomPadding > 0) {
                                        chaynsWebView.evaluateJavascript("(function() { document.body.style.cssText += 'padding-bottom:" + bottomPadding + "px !important';})()", null );
                                    }
                                }
                            }
                            catch (NumberFormatException e) {
                                Log.v("WebViewClient", "Could not parse webviewHeight " + e);
                            }
                        }
                    });
                }
            }, 1000);
        }
    }
}
