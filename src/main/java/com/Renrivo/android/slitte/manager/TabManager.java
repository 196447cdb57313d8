/*
 * A lazily created singleton holding the site's tab groups, its flat tapp list, the selected tapp
 * id and the last tab shown per container. The constructor restores the last load from a JSON
 * preference; setTabs replaces everything and writes the same JSON back, so both must agree on the
 * Stored shape. Lookups walk the groups under the instance lock and getTabGroups hands out a copy,
 * while the selection, timestamp and flags are plain fields read and written without the lock.
 */
package com.Renrivo.android.slitte.manager;

import android.content.Context;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.widget.ListView;

import com.Renrivo.android.chayns.api.models.Tapp;
import com.Renrivo.android.slitte.SlitteActivity;
import com.Renrivo.android.slitte.SlitteApp;
import com.Renrivo.android.slitte.data.model.Tab;
import com.Renrivo.android.slitte.data.model.TabGroup;
import com.Renrivo.android.slitte.nlevellist.NLevelAdapter;
import com.Renrivo.android.slitte.nlevellist.NLevelItem;
import com.Renrivo.android.slitte.utils.Preferences;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds the tapps of the site, grouped as the site's menu shows them, and which of them is
 * selected. SlitteDataService fills it with setTabs after each load of the site's tapps; the last load is
 * stored, so a new process starts with it.
 */
public class TabManager {

    private static TabManager INSTANCE;

    private final ArrayList<TabGroup> tabGroups = new ArrayList<>();
    private final ArrayList<Tapp> tapps = new ArrayList<>();
    /**
     * Filled by setLastShownTabByContainerViewId from the selected tab; keys are container view
     * ids.
     */
    private final SparseArray<Tab> lastShownTabByContainer = new SparseArray<>();

    /**
     * -1 until a tapp is selected; no lookup treats it specially.
     */
    private int currentTappId = -1;
    private long timestamp;
    private boolean withTitleImage;
    private boolean menuOpened;

    /** Preference holding the last loaded tapps, which a new process starts with (SlitteApp inits the manager). */
    private static final String PREF_STORED_TABS = "PREF_STORED_TABS";

    private TabManager() {
        Context context = SlitteApp.Companion.getAppContext();
        // Without an app context or stored value the manager starts empty with timestamp 0.
        String stored = context == null ? null : Preferences.getPreference(context, PREF_STORED_TABS, (String) null);
        if (stored == null) {
            return;
        }
        try {
            // Gson fills a new Stored, so absent fields keep its defaults; a null list makes
            // addAll throw, which the catch below handles.
            Stored tabs = new Gson().fromJson(stored, Stored.class);
            tabGroups.addAll(tabs.groups);
            tapps.addAll(tabs.tapps);
            withTitleImage = tabs.titleImage;
            timestamp = tabs.timestamp;
        } catch (RuntimeException e) {
            // Malformed JSON or a null list leaves both lists empty; withTitleImage and timestamp
            // are assigned last, so a failed restore keeps timestamp 0.
            tabGroups.clear();
            tapps.clear();
        }
    }

    /** The stored form of a load. */
    private static class Stored {
        List<TabGroup> groups = new ArrayList<>();
        List<Tapp> tapps = new ArrayList<>();
        boolean titleImage;
        long timestamp;
    }

    /**
     * Synchronized on the class so only one instance is created, even from several threads.
     */
    public static synchronized TabManager getINSTANCE() {
        if (INSTANCE == null) {
            INSTANCE = new TabManager();
        }
        return INSTANCE;
    }

    /**
     * Replaces the held tapps with a newly loaded set; the groups keep the server's order.
     */
    public synchronized void setTabs(List<TabGroup> groups, List<Tapp> allTapps, boolean titleImage) {
        tabGroups.clear();
        tabGroups.addAll(groups);
        tapps.clear();
        tapps.addAll(allTapps);
        withTitleImage = titleImage;
        // Stamps every load with the current time; the same value is stored, so a restored load
        // keeps its age.
        timestamp = System.currentTimeMillis();
        Context context = SlitteApp.Companion.getAppContext();
        if (context != null) {
            Stored stored = new Stored();
            // The caller's lists are serialized as given, so the stored form matches what the
            // fields now hold.
            stored.groups = groups;
            stored.tapps = allTapps;
            stored.titleImage = titleImage;
            stored.timestamp = timestamp;
            Preferences.setPreference(context, PREF_STORED_TABS, new Gson().toJson(stored));
        }
    }

    public synchronized ArrayList<TabGroup> getTabGroups() {
        // A copy of the list, so callers may iterate while setTabs runs; the TabGroup objects
        // themselves are shared.
        return new ArrayList<>(tabGroups);
    }

    public int getCurrentTappId() {
        return currentTappId;
    }

    public void setCurrentTappId(int tappId) {
        currentTappId = tappId;
    }

    /** Time of the last load; 0 marks the tapps as outdated so the next start loads them again. */
    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    /** The tab with this tapp id from any group, or null. */
    public synchronized Tab getTapp(int tappId) {
        // Groups in order, tabs in order; the first tab with the id wins if one tapp appears in
        // two groups.
        for (TabGroup group : tabGroups) {
            for (Tab tab : group.getTabs()) {
                if (tab.getTappID() == tappId) {
                    return tab;
                }
            }
        }
        return null;
    }

    /** The first tab of the group with this id, or null when the group is missing or empty. */
    public synchronized Tab findFirstTappInGroup(int groupId) {
        for (TabGroup group : tabGroups) {
            if (group.getId() == groupId) {
                return group.getTabs().isEmpty() ? null : group.getTabs().get(0);
            }
        }
        return null;
    }

    /** The site's tapps whose name equals this one, ignoring case. */
    public synchronized List<Tapp> getTappsByName(String name) {
        ArrayList<Tapp> result = new ArrayList<>();
        // A null name gives an empty list rather than matching tapps without a name.
        if (name == null) {
            return result;
        }
        for (Tapp tapp : tapps) {
            if (name.equalsIgnoreCase(tapp.getName())) {
                result.add(tapp);
            }
        }
        return result;
    }

    /**
     * Makes the tapp the selected one without opening it; a given parameter is appended to the
     * tapp's URL when it is opened next.
     */
    public void selectTappWithoutNavigation(int tappId, String urlParam) {
        setCurrentTappId(tappId);
        if (urlParam != null) {
            SlitteApp.Companion.addTappURLParam(tappId, urlParam);
        }
    }

    /**
     * Selects the site's news (RSS) tapp and passes it the id of the entry to show.
     */
    public void selectRssTappWithoutNavigation(String rssId) {
        // The tapp is found by the name News, ignoring case; the first match wins, and a site
        // without one changes nothing.
        List<Tapp> news = getTappsByName("News");
        if (news.isEmpty()) {
            return;
        }
        // E.g. rssId 42 gives the parameter rssId=42 for the selected tapp.
        selectTappWithoutNavigation(news.get(0).getTappId(), "rssId=" + rssId);
    }

    /**
     * Remembers the selected tab as the one last shown in the container; with clear set the
     * other containers forget theirs.
     */
    public synchronized void setLastShownTabByContainerViewId(int containerViewId, boolean clear) {
        // Clear runs first, so the given container can still be filled from the current selection.
        if (clear) {
            lastShownTabByContainer.clear();
        }
        // When no tab has the selected id this container's entry is left as it was, unless clear
        // removed it.
        Tab tab = getTapp(currentTappId);
        if (tab != null) {
            lastShownTabByContainer.put(containerViewId, tab);
        }
    }

    /** Whether the tapp is among the tapps the site shows now (the set depends on the login). */
    public boolean isTabAccessable(int tappId) {
        // Any tab in any group counts, through the locked getTapp.
        return getTapp(tappId) != null;
    }

    public boolean isWithTitleImage() {
        return withTitleImage;
    }

    public boolean getMenuOpened() {
        return menuOpened;
    }

    /** Height of the menu list, one row per group and per tab. */
    public synchronized float getTotalListHeight() {
        // Example: two groups with three and four tabs give 2 + 7 = 9 rows, times the
        // menu_child_height dimension in pixels.
        float rowHeight = SlitteApp.Companion.getAppContext().getResources().getDimension(com.Renrivo.android.slitte.R.dimen.menu_child_height);
        int rows = tabGroups.size();
        for (TabGroup group : tabGroups) {
            rows += group.getTabs().size();
        }
        return rows * rowHeight;
    }

    /**
     * Builds the menu rows for the groups into items and sets them as the list's adapter.
     */
    public NLevelAdapter tabsToListView(SlitteActivity activity, ArrayList<TabGroup> groups, ListView listView, List<NLevelItem> items, LayoutInflater inflater, boolean init) {
        // Returns null and leaves items untouched when groups or the list view is missing.
        if (groups == null || listView == null) {
            return null;
        }
        items.clear();
        for (TabGroup group : groups) {
            // One item per group is added here; its tabs are not added as separate items in this
            // method.
            items.add(new NLevelItem(group, null, inflater));
        }
        NLevelAdapter adapter = new NLevelAdapter(activity, items);
        listView.setAdapter(adapter);
        return adapter;
    }
}
