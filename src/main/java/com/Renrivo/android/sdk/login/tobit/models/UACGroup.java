/*
 * Holds one group membership with a fixed id and name and an active flag. Only the flag can change
 * after construction, so the membership can be switched for the session while id and name stay as
 * they were given.
 */
package com.Renrivo.android.sdk.login.tobit.models;

/**
 * A user group (UAC group) of the site the user belongs to, and whether the membership is active.
 */
public class UACGroup {
    private final int groupID;
    private final String groupName;
    /**
     * Not final, unlike the id and name: setActive overwrites it.
     */
    private boolean active;

    public UACGroup(int groupID, String groupName, boolean active) {
        this.groupID = groupID;
        this.groupName = groupName;
        this.active = active;
    }

    public int getGroupID() {
        return groupID;
    }

    public String getGroupName() {
        return groupName;
    }

    public boolean isActive() {
        return active;
    }

    /** Switches the membership on or off for this session (e.g. the admin mode). */
    public void setActive(boolean active) {
        this.active = active;
    }
}
