package com.Renrivo.android.slitte.smartclient

/**
 * The mail a push opened, handed to the smart-client page as "mailPush": the server's site id, the
 * mail, its folder and the push type.
 */
class EmailActionObject(val siteId: String, val mailId: String?, val folderId: String?, val type: String?)
