// Stand-in for the maker's chayns SDK (not available): a push type the site offers (read with Gson).
package com.Renrivo.android.chayns.api.models;

/** A kind of push message the site can send. */
public class PushType {
    private int id;
    private String name;

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }
}
