package com.Renrivo.android.slitte.events

import android.net.Uri
import android.webkit.ValueCallback

/**
 * Posted when a web view opens the file chooser: the callback that takes the chosen file and the camera image uri.
 */
class OnFileChooserEvent(val uploadMessage: ValueCallback<Uri>?, val imageUri: Uri?)
