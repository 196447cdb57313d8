package com.Renrivo.android.slitte.events

/**
 * Posted when the user chose a picture for a page's upload; [url] is where the uploaded picture lies (null when none).
 */
class OnChoosePictureEvent(val url: String?)
