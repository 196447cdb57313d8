/*
 * Carries a photo album between Android components as a Parcelable. writeToParcel writes id, name,
 * description and the image list in that order, and the private Parcel constructor reads them back
 * in the same order, so the two must always change together.
 */
package com.Renrivo.android.slitte.data.model

import android.os.Parcel
import android.os.Parcelable

/**
 * A photo album of the site: its [id], [name], [description] and the urls of its [images].
 */
class Album(
    val id: Long,
    val name: String?,
    val description: String?,
    var images: ArrayList<String> = ArrayList()
) : Parcelable {

    /**
     * Fills a fresh list from the parcel, so the new album never shares a list with the one that
     * was written.
     */
    private constructor(parcel: Parcel) : this(
        parcel.readLong(),
        parcel.readString(),
        parcel.readString(),
        ArrayList<String>().also { parcel.readStringList(it) }
    )

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeLong(id)
        dest.writeString(name)
        dest.writeString(description)
        dest.writeStringList(images)
    }

    override fun describeContents(): Int = 0

    companion object CREATOR : Parcelable.Creator<Album> {
        override fun createFromParcel(parcel: Parcel): Album = Album(parcel)

        override fun newArray(size: Int): Array<Album?> = arrayOfNulls(size)
    }
}
