// Stand-in for the maker's chayns SDK (not available): the logging block of the device settings (read with Gson).
package com.Renrivo.android.chayns.api.models;

/** Logging options the server sends with the device settings. */
public class Logging {
}
