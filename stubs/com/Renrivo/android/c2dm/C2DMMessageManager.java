// Stand-in for the maker's push library (com.Renrivo.android.c2dm, not available): the received push notifications, grouped by the tapp they belong to.
package com.Renrivo.android.c2dm;

import com.Renrivo.android.chayns.calls.data.push.JsonPushEventModel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public final class C2DMMessageManager {
    private static final C2DMMessageManager INSTANCE = new C2DMMessageManager();

    private final Map<String, ArrayList<JsonPushEventModel>> grouped = new HashMap<>();

    private C2DMMessageManager() {
    }

    public static C2DMMessageManager getInstance() {
        return INSTANCE;
    }

    /** Hands out the notifications kept for the group (tapp id) and forgets them; an empty list when there are none. */
    public synchronized ArrayList<JsonPushEventModel> getAndRemoveGroupedNotifications(String groupId) {
        ArrayList<JsonPushEventModel> list = grouped.remove(groupId);
        return list != null ? list : new ArrayList<>();
    }
}
