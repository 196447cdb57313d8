package com.Renrivo.android.slitte.components;

import android.animation.ArgbEvaluator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.Base64;
import android.view.Gravity;
import android.widget.LinearLayout;

import androidx.core.content.ContextCompat;

import com.Renrivo.android.slitte.R;
import com.Renrivo.android.slitte.SlitteActivity;
import com.Renrivo.android.slitte.SlitteApp;
import com.Renrivo.android.slitte.data.model.Tab;
import com.Renrivo.android.slitte.events.OnSelectTapEvent;
import com.Renrivo.android.slitte.manager.TabManager;
import com.Renrivo.android.slitte.utils.events.EventBus;

import java.util.ArrayList;

/**
 * The chayns app's bottom tab bar: one entry per bottom tapp and a last "more" entry that opens
 * the more view. A tap on a tapp selects it (an OnSelectTapEvent on the event bus), the bar
 * marks the selected entry.
 */
public class CustomBottomNavigationView extends LinearLayout {

    private final Activity activity;
    private final ArrayList<Tab> bottomTabs;
    private final ArrayList<CustomBottomNavigationMenuItem> menuItems = new ArrayList<>();
    private final CustomBottomNavigationMenuItem moreItem;
    private int selectionIndex = -1;
    private ValueAnimator backgroundAnimator;

    public CustomBottomNavigationView(Activity activity, ArrayList<Tab> tabs) {
        super(activity);
        this.activity = activity;
        this.bottomTabs = tabs != null ? tabs : new ArrayList<Tab>();
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        setClickable(true);

        for (int i = 0; i < bottomTabs.size(); i++) {
            final Tab tab = bottomTabs.get(i);
            if (tab == null) {
                continue;
            }
            CustomBottomNavigationMenuItem item = new CustomBottomNavigationMenuItem(activity, tab, tab.getText());
            final int index = menuItems.size();
            item.setOnClickListener(v -> onItemClicked(index));
            menuItems.add(item);
            addView(item, new LayoutParams(0, LayoutParams.MATCH_PARENT, 1f));
        }

        moreItem = new CustomBottomNavigationMenuItem(activity, null, activity.getString(R.string.more));
        moreItem.setOnClickListener(v -> onMoreClicked());
        addView(moreItem, new LayoutParams(0, LayoutParams.MATCH_PARENT, 1f));

        updateTabs();
        applyColors();
        refreshSelection();
    }

    //region Tabs
    public ArrayList<Tab> getBottomTabs() {
        return bottomTabs;
    }

    /** The entry at [index]; the index after the last tapp is the "more" entry. */
    public CustomBottomNavigationMenuItem getMenuItemAt(int index) {
        if (index >= 0 && index < menuItems.size()) {
            return menuItems.get(index);
        }
        if (index == menuItems.size()) {
            return moreItem;
        }
        return null;
    }

    public CustomBottomNavigationMenuItem getMenuItemByTabId(int tabId) {
        for (CustomBottomNavigationMenuItem item : menuItems) {
            if (item.getTab() != null && item.getTab().getTappID() == tabId) {
                return item;
            }
        }
        return null;
    }

    public CustomBottomNavigationMenuItem getMoreItem() {
        return moreItem;
    }

    /** Shows the current icons and badges (suffixes) of the tapps again. */
    public void updateTabs() {
        for (CustomBottomNavigationMenuItem item : menuItems) {
            Tab tab = item.getTab();
            if (tab == null) {
                continue;
            }
            if (item.getIcon() == null || !(item.getIcon() instanceof android.graphics.drawable.Animatable)) {
                Drawable icon = createIcon(tab.getIconBase64(), tab.getIcon());
                if (icon != null) {
                    item.setIcon(icon);
                }
            }
            String badge = null;
            if (tab.getSuffix() != null && tab.getSuffix().getText() != null) {
                badge = tab.getSuffix().getText().getValue();
            }
            item.setBadge(badge);
        }
        if (moreItem.getIcon() == null) {
            moreItem.setIcon(createIcon(null, "fa-bars"));
        }
        applyColors();
    }

    /** Shows the font icon [icon] ("fa-...") for the tapp [tappId]. */
    public void setTabIcon(int tappId, String icon) {
        CustomBottomNavigationMenuItem item = getMenuItemByTabId(tappId);
        if (item == null || TextUtils.isEmpty(icon)) {
            return;
        }
        Drawable drawable = createIcon(null, icon);
        if (drawable != null) {
            item.setIcon(drawable);
            applyColors();
        }
    }
    //endregion

    //region Selection
    public int getSelectionIndex() {
        return selectionIndex;
    }

    /** The index of the selected entry, -1 when none is selected. */
    public int getCurrentTabIndex() {
        return selectionIndex;
    }

    public void setSelectionIndex(int index) {
        selectionIndex = index >= 0 && index <= menuItems.size() ? index : -1;
        refreshSelection();
    }

    /** Selects the entry of the tapp; a tapp not in the bar clears the selection. */
    public void selectTapp(int tappId) {
        for (int i = 0; i < menuItems.size(); i++) {
            Tab tab = menuItems.get(i).getTab();
            if (tab != null && tab.getTappID() == tappId) {
                setSelectionIndex(i);
                return;
            }
        }
        clearSelection();
    }

    public void clearSelection() {
        selectionIndex = -1;
        refreshSelection();
    }

    /** Draws every entry in the state of the current selection. */
    public void refreshSelection() {
        for (int i = 0; i < menuItems.size(); i++) {
            menuItems.get(i).setItemSelected(i == selectionIndex);
        }
        moreItem.setItemSelected(selectionIndex == menuItems.size());
    }

    private void onItemClicked(int index) {
        Tab tab = menuItems.get(index).getTab();
        if (tab == null) {
            return;
        }
        if (activity instanceof SlitteActivity) {
            ((SlitteActivity) activity).hideMoreTabsView();
            // the smart-client entry is no site tapp (TabManager doesn't know it): it opens the mailbox site
            if (tab.getTappID() == ((SlitteActivity) activity).getSmartClientTappId()) {
                setSelectionIndex(index);
                ((SlitteActivity) activity).selectSmartClient(true);
                return;
            }
            // a second tap on the tapp in front reloads it (as the BottomNavigationView's reselect listener does)
            if (index == selectionIndex && tab.getTappID() == TabManager.getINSTANCE().getCurrentTappId()) {
                ((SlitteActivity) activity).forceReloadTapp(tab.getTappID());
                return;
            }
        }
        setSelectionIndex(index);
        EventBus.getInstance().post(new OnSelectTapEvent(tab.getTappID(), null, OnSelectTapEvent.TapEventType.TAPPID, false));
    }

    private void onMoreClicked() {
        if (activity instanceof SlitteActivity) {
            ((SlitteActivity) activity).hideShowMoreTabsView();
            MoreBottomTabs moreBottomTabs = ((SlitteActivity) activity).getMoreBottomTabs();
            if (moreBottomTabs != null && moreBottomTabs.getVisibility() == VISIBLE) {
                setSelectionIndex(menuItems.size());
            }
        }
    }
    //endregion

    //region Colors
    /**
     * Sets the bar's background to [color]; when [startColor] differs, the color fades from it.
     */
    public void setViewBackgroundColor(int color, int startColor) {
        if (backgroundAnimator != null) {
            backgroundAnimator.cancel();
        }
        if (color == startColor) {
            setBackgroundColor(color);
            return;
        }
        backgroundAnimator = ValueAnimator.ofObject(new ArgbEvaluator(), startColor, color);
        backgroundAnimator.setDuration(300);
        backgroundAnimator.addUpdateListener(animation -> setBackgroundColor((int) animation.getAnimatedValue()));
        backgroundAnimator.start();
    }

    private void applyColors() {
        boolean dark = SlitteApp.Companion.isDarkModeOn(activity);
        if (!(getBackground() instanceof ColorDrawable)) {
            setBackgroundColor(ContextCompat.getColor(activity, dark
                    ? R.color.custom_bootom_nav_bar_background_dark_mode
                    : R.color.custom_bootom_nav_bar_background_light_mode));
        }
        int textColor = dark ? Color.WHITE : Color.DKGRAY;
        for (int i = 0; i <= menuItems.size(); i++) {
            CustomBottomNavigationMenuItem item = getMenuItemAt(i);
            item.setItemColor(textColor);
            Drawable icon = item.getIcon();
            if (icon != null && !(icon instanceof android.graphics.drawable.Animatable)) {
                icon.mutate().setColorFilter(textColor, PorterDuff.Mode.SRC_ATOP);
            }
        }
    }

    private Drawable createIcon(String base64, String iconName) {
        try {
            if (!TextUtils.isEmpty(base64)) {
                String data = base64.contains(",") ? base64.substring(base64.indexOf(',') + 1) : base64;
                byte[] bytes = Base64.decode(data, Base64.DEFAULT);
                Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
                if (bitmap != null) {
                    return new BitmapDrawable(getResources(), bitmap);
                }
            }
            if (!TextUtils.isEmpty(iconName)) {
                Bitmap bitmap = SlitteApp.Companion.faIconAsBitmap(iconName, false, null);
                if (bitmap != null) {
                    return new BitmapDrawable(getResources(), bitmap);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }
    //endregion
}
