// Stand-in for the Facebook SDK (com.facebook.android:facebook-login; it needs the Facebook app or servers): the signed-in user's public profile.
package com.facebook;

import android.net.Uri;

import standin.SignInAnswers;

public final class Profile {
    private static Profile current;

    private final String id;
    private final String firstName;
    private final String lastName;
    private final String name;

    /**
     * The middle name and the link are dropped here; the SDK's Profile keeps and returns them.
     */
    public Profile(String id, String firstName, String middleName, String lastName, String name, Uri linkUri) {
        this.id = id;
        this.firstName = firstName;
        this.lastName = lastName;
        this.name = name;
    }

    public static synchronized Profile getCurrentProfile() {
        return current;
    }

    public static synchronized void setCurrentProfile(Profile profile) {
        current = profile;
    }

    /**
     * Loads the profile of the user the current token belongs to. Only tokens the stand-in provider
     * issued (standin.SignInAnswers "facebook") are known; for any other token the profile stays unset.
     */
    public static void fetchProfileForCurrentAccessToken() {
        AccessToken token = AccessToken.getCurrentAccessToken();
        SignInAnswers.Answer answer = SignInAnswers.get("facebook");
        // Set at once and without network; the SDK fetches the profile by a Graph request and sets
        // it when the answer arrives.
        if (token != null && answer.kind == SignInAnswers.Kind.SUCCESS && answer.token != null && answer.token.equals(token.getToken())) {
            setCurrentProfile(of(answer.userId, answer.userName));
        }
    }

    static Profile of(String id, String fullName) {
        String full = fullName != null ? fullName.trim() : "";
        int space = full.lastIndexOf(' ');
        String first = space > 0 ? full.substring(0, space) : full;
        String last = space > 0 ? full.substring(space + 1) : "";
        return new Profile(id, first, null, last, full, null);
    }

    public String getId() {
        return id;
    }

    public String getFirstName() {
        return firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public String getName() {
        return name;
    }

    /** The address of the user's picture in the given size. */
    public Uri getProfilePictureUri(int width, int height) {
        return Uri.parse("https://graph.facebook.com/" + id + "/picture").buildUpon()
                .appendQueryParameter("width", String.valueOf(width))
                .appendQueryParameter("height", String.valueOf(height))
                .build();
    }
}
