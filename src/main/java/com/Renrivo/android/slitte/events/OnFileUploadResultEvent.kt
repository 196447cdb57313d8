package com.Renrivo.android.slitte.events

/**
 * Posted when a file upload a page started ended; [response] is the server's answer handed to the page.
 */
class OnFileUploadResultEvent(val response: Any?)
