// Stand-in for the maker's chayns SDK (not available): the image upload call: the options the page gave for it.
package com.Renrivo.android.chayns.calls.action.general;

/** Lets the user pick an image that is uploaded for the page. */
public class UploadImageCall {

    /** Options of the upload. */
    public static class Options {
    }
}
