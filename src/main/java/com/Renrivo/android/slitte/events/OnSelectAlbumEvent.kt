package com.Renrivo.android.slitte.events

/**
 * Asks to show the photo album with the id (or name) [selectedAlbum].
 */
class OnSelectAlbumEvent(val selectedAlbum: String)
