/*
 * Keeps one fragment per tapp id in an insertion-ordered map and switches between them by hiding
 * and showing, so hidden tapp pages stay loaded; location fragments live in the same map under the
 * tapp id they stand for. The shared instance must be bound with init before use: without an
 * activity the fragment manager is null and most methods return without effect. showFragment is
 * the single path that brings a fragment to front. It updates currentFragment, currentTappId,
 * showLocation and lastSelectedTappId and then calls OnPageChanged. The remove, hide and close
 * methods fall back through it to lastSelectedTappId or to the first tapp fragment.
 */
package com.Renrivo.android.slitte.navigation;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.Renrivo.android.barcode.activities.CameraActivity;
import com.Renrivo.android.chayns.calls.action.general.RequestGeoLocationCall;
import com.Renrivo.android.slitte.R;
import com.Renrivo.android.slitte.data.model.Tab;
import com.Renrivo.android.slitte.fragments.ChaynsLocationFragment;
import com.Renrivo.android.slitte.fragments.NewURLFragment;
import com.Renrivo.android.slitte.manager.TabManager;
import com.Renrivo.android.slitte.qrscanner.QRScannerActivity;
import com.Renrivo.android.slitte.web.ChaynsWebView;
import com.Renrivo.android.slitte.web.call.ChaynsUIFactory;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Shows the fragments of the tapps in the activity's main container: one NewURLFragment per tapp
 * (kept and hidden while another tapp is shown) and the chayns location fragments (the site view
 * and the smart client), which lie over the tapps while shown.
 */
public class BaseNavigationManager {

    /**
     * Told whenever another fragment comes to front.
     */
    public interface OnPageChanged {
        /**
         * last is null when nothing was in front, such as on the first show or after the front
         * fragment was removed; lastTappId then still holds the previous currentTappId, which is 0
         * before any show.
         */
        void onPageChanged(Fragment current, Fragment last, int currentTappId, int lastTappId);
    }

    /**
     * Created lazily by getINSTANCE and kept for the process; each new activity rebinds it through
     * init.
     */
    public static BaseNavigationManager INSTANCE;

    private FragmentActivity activity;
    private int mainContainerViewId;
    private OnPageChanged onPageChanged;

    /** All fragments this manager made, by tapp id (tapp fragments and location fragments). */
    private final Map<Integer, Fragment> allFragments = new LinkedHashMap<>();
    private Fragment currentFragment;
    private int currentTappId;
    /**
     * Recorded by showFragment for every tapp fragment it shows, and by
     * showHideChaynsLocationFragment when it shows a location fragment; removeFragment,
     * showHideChaynsLocationFragment and closeChaynsLocation fall back to this tapp.
     */
    private int lastSelectedTappId = -500;
    private ChaynsLocationFragment chaynsLocationFragment;
    /**
     * True only while the fragment last passed to showFragment is a location fragment; hiding,
     * closing or removing that fragment clears it.
     */
    private boolean showLocation;

    /**
     * Synchronized, so two first calls from different threads cannot create two managers.
     */
    public static synchronized BaseNavigationManager getINSTANCE() {
        if (INSTANCE == null) {
            INSTANCE = new BaseNavigationManager();
        }
        return INSTANCE;
    }

    /**
     * Binds the manager to the activity and the container view the fragments are shown in.
     */
    public void init(Activity activity, int mainContainerViewId, OnPageChanged onPageChanged) {
        if (this.activity != activity) {
            // A new activity has a new fragment manager: fragments of the old one are gone.
            allFragments.clear();
            currentFragment = null;
            chaynsLocationFragment = null;
            showLocation = false;
        }
        // The check above compares against the previous activity before it is replaced;
        // currentTappId and lastSelectedTappId survive a rebind. The activity must be a
        // FragmentActivity, or this cast throws ClassCastException.
        this.activity = (FragmentActivity) activity;
        this.mainContainerViewId = mainContainerViewId;
        this.onPageChanged = onPageChanged;
    }

    //region Getters
    public int getMainContainerViewId() {
        return mainContainerViewId;
    }

    public Fragment getCurrentFragment() {
        return currentFragment;
    }

    public int getCurrentTappId() {
        return currentTappId;
    }

    public int getLastSelectedTappId() {
        return lastSelectedTappId;
    }

    public void setLastSelectedTappId(int lastSelectedTappId) {
        this.lastSelectedTappId = lastSelectedTappId;
    }

    /** The location fragment opened last (site view or smart client), or null. */
    public ChaynsLocationFragment getChaynsLocationFragment() {
        return chaynsLocationFragment;
    }

    /** The location fragment while it is shown, otherwise null. */
    public ChaynsLocationFragment getOpenChaynsLocationFragment() {
        return showLocation ? chaynsLocationFragment : null;
    }

    public boolean isShowLocation() {
        return showLocation && chaynsLocationFragment != null;
    }

    public boolean isChaynsLocationFragmentCreated() {
        return chaynsLocationFragment != null;
    }

    /** The fragments the activity's fragment manager holds right now. */
    public List<Fragment> getFragmentsList() {
        FragmentManager fm = getFragmentManager();
        // A copy, so transactions committed later do not change the returned list; it is empty
        // when no fragment manager is usable.
        return fm != null ? new ArrayList<>(fm.getFragments()) : new ArrayList<Fragment>();
    }

    /** Every fragment this manager made and still keeps. */
    public List<Fragment> getAllFragments() {
        return new ArrayList<>(allFragments.values());
    }

    public Fragment getFragmentById(int tappId) {
        return allFragments.get(tappId);
    }

    /** True when the shown tapp page may be pulled to refresh. */
    public boolean isPTREnabled() {
        // False when nothing is in front, for any other fragment type, and when the location
        // fragment has no swipe layout.
        if (currentFragment instanceof NewURLFragment) {
            return ((NewURLFragment) currentFragment).getRefreshableViewEnabled();
        }
        if (currentFragment instanceof ChaynsLocationFragment) {
            ChaynsLocationFragment fragment = (ChaynsLocationFragment) currentFragment;
            return fragment.getSwipeRefreshLayout() != null && fragment.getSwipeRefreshLayout().isEnabled();
        }
        return false;
    }
    //endregion

    //region Tapp fragments
    /**
     * Makes the fragment of the tapp (when it does not exist yet) and shows it when [show] is
     * set; otherwise it is added hidden, so its page loads in the background.
     */
    public void setFragmentNew(int tappId, boolean show) {
        Fragment fragment = allFragments.get(tappId);
        if (fragment == null) {
            fragment = createTappFragment(tappId, show);
            if (fragment == null) {
                return;
            }
            FragmentManager fm = getFragmentManager();
            if (fm == null) {
                return;
            }
            // Recorded only after both checks pass, so a failed attempt leaves no entry and the
            // next call tries again.
            allFragments.put(tappId, fragment);
            FragmentTransaction transaction = fm.beginTransaction().add(mainContainerViewId, fragment, String.valueOf(tappId));
            if (!show) {
                // Hidden in the same transaction, so the new page is never visible while it loads.
                transaction.hide(fragment);
            }
            // Committed at once, so showFragment below finds the fragment already added and only
            // shows it; with a queued commit, isAdded would still be false there and showFragment
            // would add it a second time.
            transaction.commitNowAllowingStateLoss();
            if (!show) {
                return;
            }
        }
        // An existing fragment is left untouched when show is false.
        if (show) {
            showFragment(fragment);
        }
    }

    /**
     * Shows the fragment of the tapp TabManager has selected in the container.
     */
    public void replaceFragmentById(int containerViewId) {
        // 0 keeps the container bound by init; a new id only affects fragments added from now on.
        if (containerViewId != 0) {
            mainContainerViewId = containerViewId;
        }
        int tappId = TabManager.getINSTANCE().getCurrentTappId();
        Fragment fragment = allFragments.get(tappId);
        if (fragment == null) {
            setFragmentNew(tappId, true);
        } else {
            showFragment(fragment);
        }
    }

    /**
     * Brings [fragment] to front: every other fragment of this manager is hidden, a shown location
     * fragment too unless [fragment] is that one.
     * The transaction runs at once: the page-change listener reads the fragment's web view.
     */
    public void showFragment(Fragment fragment) {
        FragmentManager fm = getFragmentManager();
        if (fm == null || fragment == null) {
            return;
        }
        Fragment last = currentFragment;
        int lastTappId = currentTappId;
        int tappId = getTappId(fragment);

        FragmentTransaction transaction = fm.beginTransaction();
        // Only fragments in the map are hidden, location fragments included; fragments that other
        // code added to the activity are left as they are.
        for (Fragment other : allFragments.values()) {
            if (other != fragment && other.isAdded() && !other.isHidden()) {
                transaction.hide(other);
            }
        }
        if (!fragment.isAdded()) {
            // A fragment not yet known is recorded under its id, so later switches hide it and
            // lookups find it.
            if (!allFragments.containsValue(fragment)) {
                allFragments.put(tappId, fragment);
            }
            transaction.add(mainContainerViewId, fragment, String.valueOf(tappId));
        } else {
            transaction.show(fragment);
        }
        transaction.commitNowAllowingStateLoss();

        // State is updated only after the commit, so the listener below sees the new front
        // fragment through the getters.
        showLocation = fragment instanceof ChaynsLocationFragment;
        if (showLocation) {
            chaynsLocationFragment = (ChaynsLocationFragment) fragment;
        } else {
            // Only tapp fragments set this: showing tapp 7 and then the location fragment of tapp
            // 12 through openChaynsLocation leaves it at 7, the tapp that comes back when that
            // location fragment is hidden or closed.
            lastSelectedTappId = tappId;
        }
        currentFragment = fragment;
        currentTappId = tappId;
        // Showing the fragment that is already in front runs the transaction again but calls no
        // listener.
        if (last != fragment && onPageChanged != null) {
            onPageChanged.onPageChanged(fragment, last, tappId, lastTappId);
        }
    }

    /**
     * Removes the fragment of the tapp; when it was in front, the last selected tapp comes back.
     */
    public void removeFragment(int tappId) {
        // Taken out of the map first, so showFragment below neither hides nor finds it.
        Fragment fragment = allFragments.remove(tappId);
        if (fragment == null) {
            return;
        }
        FragmentManager fm = getFragmentManager();
        if (fm != null) {
            // The removal is queued and runs after this method returns; the code below relies only
            // on the map.
            fm.beginTransaction().remove(fragment).commitAllowingStateLoss();
        }
        if (fragment == chaynsLocationFragment) {
            // The first other location fragment still in the map, in insertion order, becomes the
            // reference, or null if there is none.
            chaynsLocationFragment = findLocationFragment();
            showLocation = false;
        }
        if (fragment == currentFragment) {
            currentFragment = null;
            // When the removed tapp was itself the last selected one, e.g. tapp 7 in front with
            // lastSelectedTappId 7, this lookup finds nothing and no fragment is in front
            // afterwards.
            Fragment back = allFragments.get(lastSelectedTappId);
            if (back != null) {
                showFragment(back);
            }
        }
    }

    /** Removes every fragment of this manager from the activity. */
    public void clearAllFragments() {
        FragmentManager fm = getFragmentManager();
        // On a destroyed fragment manager no transaction is built; the map and the fields below
        // are reset either way, while currentTappId and lastSelectedTappId are kept.
        if (fm != null && !fm.isDestroyed()) {
            FragmentTransaction transaction = fm.beginTransaction();
            for (Fragment fragment : allFragments.values()) {
                if (fragment.isAdded()) {
                    transaction.remove(fragment);
                }
            }
            transaction.commitAllowingStateLoss();
        }
        allFragments.clear();
        currentFragment = null;
        chaynsLocationFragment = null;
        showLocation = false;
    }
    //endregion

    //region Location fragments
    /**
     * Makes a location fragment from [bundle] (the tapp id it stands for is
     * "INTENT_FRAGMENT_TAPPID") and shows it when [show] is set. An existing location fragment of
     * the same tapp is replaced.
     */
    public void openChaynsLocation(Bundle bundle, boolean show) {
        FragmentManager fm = getFragmentManager();
        if (fm == null) {
            return;
        }
        // A bundle without the key yields tapp id 0.
        int tappId = bundle.getInt("INTENT_FRAGMENT_TAPPID");
        // Any fragment under that id, whether a tapp fragment or an earlier location fragment, is
        // taken out of the map and removed in the same transaction that adds the new one.
        Fragment old = allFragments.remove(tappId);
        FragmentTransaction transaction = fm.beginTransaction();
        if (old != null && old.isAdded()) {
            transaction.remove(old);
        }
        ChaynsLocationFragment fragment = new ChaynsLocationFragment();
        fragment.setArguments(bundle);
        // The fade-in plays unless the bundle sets this key to false.
        if (bundle.getBoolean("BUNDLE_SHOW_ANIMATION_IN", true)) {
            transaction.setCustomAnimations(R.anim.fade_in, 0);
        }
        // The "location_" prefix keeps this tag apart from the tapp fragment's tag, which is the
        // bare id.
        transaction.add(mainContainerViewId, fragment, "location_" + tappId);
        if (!show) {
            transaction.hide(fragment);
        }
        // known before the commit: the fragment's onCreateView has the activity set up its web view
        // (setChaynsWebviewSettings) through chaynsLocationFragment
        allFragments.put(tappId, fragment);
        chaynsLocationFragment = fragment;
        transaction.commitNowAllowingStateLoss();
        // showFragment finds it already added, so it only shows it and hides the rest; with show
        // false, the front fragment and showLocation stay unchanged.
        if (show) {
            showFragment(fragment);
        }
    }

    /**
     * Shows (or hides) the location fragment of the tapp. Hiding brings the last selected tapp
     * back to front. When the tapp has no location fragment, its tapp fragment is shown instead.
     */
    public void showHideChaynsLocationFragment(int tappId, boolean show) {
        // The map entry may be the tapp fragment of that id; in that case the current location
        // reference is used if it stands for the same tapp.
        Fragment fragment = allFragments.get(tappId);
        if (!(fragment instanceof ChaynsLocationFragment)) {
            fragment = chaynsLocationFragment != null && chaynsLocationFragment.getFragmentTappId() == tappId ? chaynsLocationFragment : null;
        }
        if (show) {
            if (fragment != null) {
                showFragment(fragment);
                // the tapp it is shown for is the selected one (the smart client's: SlitteActivity.isSmartClientVisible)
                lastSelectedTappId = tappId;
            }
            return;
        }
        // Hiding when no location fragment matches does nothing.
        if (fragment == null) {
            return;
        }
        FragmentManager fm = getFragmentManager();
        if (fm != null && fragment.isAdded() && !fragment.isHidden()) {
            FragmentTransaction transaction = fm.beginTransaction();
            // The fade-out is set only for the current location reference, and only when its
            // isShown() is true.
            if (chaynsLocationFragment == fragment && ((ChaynsLocationFragment) fragment).isShown()) {
                transaction.setCustomAnimations(0, R.anim.fade_out);
            }
            transaction.hide(fragment).commitAllowingStateLoss();
        }
        // Another fragment comes to front only when this one was in front; showLocation is cleared
        // first, so it stays false if showTappFragment finds no tapp fragment.
        if (fragment == currentFragment) {
            showLocation = false;
            showTappFragment(lastSelectedTappId);
        }
    }

    /**
     * Closes the location fragment and shows the tapp [tappId] (or the last selected tapp).
     */
    public void closeChaynsLocation(int tappId) {
        // Only the current location reference is closed; tappId only chooses the tapp shown
        // afterwards.
        ChaynsLocationFragment fragment = chaynsLocationFragment;
        if (fragment == null) {
            return;
        }
        FragmentManager fm = getFragmentManager();
        if (fm != null && fragment.isAdded()) {
            FragmentTransaction transaction = fm.beginTransaction();
            if (fragment.isShown()) {
                transaction.setCustomAnimations(0, R.anim.fade_out);
            }
            transaction.remove(fragment).commitAllowingStateLoss();
        }
        // Removing through values() drops the map entry that holds this fragment, whatever its
        // key.
        allFragments.values().remove(fragment);
        chaynsLocationFragment = findLocationFragment();
        showLocation = false;
        if (currentFragment == fragment) {
            currentFragment = null;
        }
        // Example: closing with tappId 12 when 12 had only the location fragment leaves no entry,
        // so lastSelectedTappId, say 7, is shown instead; showTappFragment falls back further to
        // the first tapp fragment.
        Fragment tappFragment = allFragments.get(tappId);
        if (tappFragment == null || tappFragment instanceof ChaynsLocationFragment) {
            tappId = lastSelectedTappId;
        }
        showTappFragment(tappId);
    }
    //endregion

    //region Web view actions
    /**
     * Switches pull-to-refresh of the tapp's page, or of the site page (location web view), on or off.
     */
    public void pullToRefresh(boolean on, ChaynsUIFactory.WebviewType webviewType, int tappId) {
        // The location web view type always targets the current location reference; otherwise the
        // fragment of tappId is used, and the front fragment when neither exists.
        Fragment fragment = webviewType == ChaynsUIFactory.WebviewType.CHAYNSLOCATION_WEBVIEW ? chaynsLocationFragment : allFragments.get(tappId);
        if (fragment == null) {
            fragment = currentFragment;
        }
        if (fragment instanceof NewURLFragment) {
            if (((NewURLFragment) fragment).getRefreshableView() != null) {
                ((NewURLFragment) fragment).getRefreshableView().setEnabled(on);
            }
        } else if (fragment instanceof ChaynsLocationFragment) {
            if (((ChaynsLocationFragment) fragment).getSwipeRefreshLayout() != null) {
                ((ChaynsLocationFragment) fragment).getSwipeRefreshLayout().setEnabled(on);
            }
        }
    }

    /** Removes the waiting advanced QR callbacks of every tapp page. */
    public void clearQRScannerCallback() {
        // Web views of location fragments are not included.
        for (Fragment fragment : allFragments.values()) {
            if (fragment instanceof NewURLFragment) {
                ChaynsWebView webView = ((NewURLFragment) fragment).getWebView();
                if (webView != null) {
                    webView.clearQRScannerCallback();
                }
            }
        }
    }

    /**
     * Hands a camera scan result to the page in front.
     */
    public void onActivityResult(Intent data) {
        // A result that arrives while a location fragment is in front is dropped.
        if (!(currentFragment instanceof NewURLFragment)) {
            return;
        }
        ChaynsWebView webView = ((NewURLFragment) currentFragment).getWebView();
        if (webView == null) {
            return;
        }
        // Without data, or without a code extra, the page is still called, with both values null.
        if (data != null && data.hasExtra(CameraActivity.INTENT_QR_CODE_RESULT)) {
            RequestGeoLocationCall.GeoLocation geoLocation = null;
            if (data.hasExtra(QRScannerActivity.INTENT_QR_GEO_RESULT)) {
                // The geo location is optional and is passed as null when the extra is missing.
                geoLocation = (RequestGeoLocationCall.GeoLocation) data.getSerializableExtra(QRScannerActivity.INTENT_QR_GEO_RESULT);
            }
            webView.fireQRCodeResult(data.getStringExtra(CameraActivity.INTENT_QR_CODE_RESULT), geoLocation);
        } else {
            webView.fireQRCodeResult(null, null);
        }
    }

    /**
     * Steps back in the page in front. True when the back press was used.
     */
    public boolean onBackPressed() {
        // Returning false leaves the back press to the caller, e.g. when the page has no history
        // or a location fragment has no web view.
        if (currentFragment instanceof NewURLFragment) {
            ChaynsWebView webView = ((NewURLFragment) currentFragment).getWebView();
            if (webView != null && webView.canGoBack()) {
                webView.goBack();
                return true;
            }
        } else if (currentFragment instanceof ChaynsLocationFragment) {
            ChaynsLocationFragment fragment = (ChaynsLocationFragment) currentFragment;
            if (fragment.getWebView() != null && fragment.getWebView().canGoBack()) {
                fragment.getWebView().goBack();
                return true;
            }
        }
        return false;
    }
    //endregion

    //region Lifecycle
    public void onStop() {
        pauseWebViews(true);
    }

    public void onRestart() {
        // Only the tapp page in front is resumed; hidden tapp pages stay paused, and neither call
        // touches location fragments.
        pauseWebViews(false);
    }

    /** The app went to the background: the pages are told so by pausing their web views. */
    public void onBackground() {
        pauseWebViews(true);
    }

    public void onDestroy() {
        for (Fragment fragment : allFragments.values()) {
            if (fragment instanceof NewURLFragment && ((NewURLFragment) fragment).getWebView() != null) {
                ((NewURLFragment) fragment).getWebView().stopLoading();
            }
        }
        // The map is kept until init with a new activity clears it; with the listener dropped,
        // later showFragment calls notify no one.
        onPageChanged = null;
    }
    //endregion

    //region Helpers
    private FragmentManager getFragmentManager() {
        // && binds tighter than ||, so this returns null without an activity, or when the activity
        // is finishing and its fragment manager is destroyed; a finishing activity with a live
        // manager still returns it.
        if (activity == null || activity.isFinishing() && activity.getSupportFragmentManager().isDestroyed()) {
            return null;
        }
        return activity.getSupportFragmentManager();
    }

    private Fragment createTappFragment(int tappId, boolean show) {
        Tab tab = TabManager.getINSTANCE().getTapp(tappId);
        // Null when TabManager does not know the tapp, which makes setFragmentNew return without
        // effect.
        if (tab == null || activity == null) {
            return null;
        }
        Bundle bundle = new Bundle();
        bundle.putParcelable("TAB_ARGS_PARCEL", tab);
        bundle.putBoolean("SHOWFRAGMENT", show);
        NewURLFragment fragment = new NewURLFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    private void showTappFragment(int tappId) {
        Fragment fragment = allFragments.get(tappId);
        // A missing entry, or a location fragment under the id, falls back to the first tapp
        // fragment in insertion order.
        if (fragment == null || fragment instanceof ChaynsLocationFragment) {
            fragment = null;
            for (Fragment candidate : allFragments.values()) {
                if (candidate instanceof NewURLFragment) {
                    fragment = candidate;
                    break;
                }
            }
        }
        if (fragment != null) {
            showFragment(fragment);
        } else {
            // With no tapp fragment at all, nothing is in front and no listener is called.
            currentFragment = null;
        }
    }

    private ChaynsLocationFragment findLocationFragment() {
        for (Fragment fragment : allFragments.values()) {
            if (fragment instanceof ChaynsLocationFragment) {
                return (ChaynsLocationFragment) fragment;
            }
        }
        return null;
    }

    private int getTappId(Fragment fragment) {
        // A location fragment reports its own tapp id, whatever key the map holds it under.
        if (fragment instanceof ChaynsLocationFragment) {
            return ((ChaynsLocationFragment) fragment).getFragmentTappId();
        }
        // Otherwise the key of this very instance in the map is used; a fragment not yet recorded,
        // e.g. a NewURLFragment whose tab has id 5, gets 5 from its tab, and anything else gets 0.
        for (Map.Entry<Integer, Fragment> entry : allFragments.entrySet()) {
            if (entry.getValue() == fragment) {
                return entry.getKey();
            }
        }
        if (fragment instanceof NewURLFragment && ((NewURLFragment) fragment).getTab() != null) {
            return ((NewURLFragment) fragment).getTab().getTappID();
        }
        return 0;
    }

    private void pauseWebViews(boolean pause) {
        for (Fragment fragment : allFragments.values()) {
            if (fragment instanceof NewURLFragment && ((NewURLFragment) fragment).getWebView() != null) {
                if (pause) {
                    ((NewURLFragment) fragment).getWebView().onPause();
                } else if (fragment == currentFragment) {
                    ((NewURLFragment) fragment).getWebView().onResume();
                }
            }
        }
    }
    //endregion
}
