/*
 * Adapts the album's image URLs to a grid. getView reuses or creates a centre-cropped ImageView,
 * sizes it as a square and lets Glide load the URL into it. onItemClick opens the tapped URL. A
 * null album gives an empty grid.
 */
package com.Renrivo.android.slitte.adapters

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.widget.AbsListView
import android.widget.AdapterView
import android.widget.BaseAdapter
import android.widget.ImageView
import com.Renrivo.android.slitte.data.model.Album
import com.bumptech.glide.Glide

/**
 * The images of a photo album as square grid cells; a tap on an image opens it in an image
 * viewer.
 */
class AlbumImageAdapter(private val activity: Activity, album: Album?) : BaseAdapter(), AdapterView.OnItemClickListener {

    private val images: List<String> = album?.images ?: emptyList()

    override fun getCount(): Int = images.size

    override fun getItem(position: Int): String = images[position]

    override fun getItemId(position: Int): Long = position.toLong()

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        // A recycled cell that is not an ImageView is replaced by a new one.
        val imageView = convertView as? ImageView ?: ImageView(activity).apply {
            scaleType = ImageView.ScaleType.CENTER_CROP
        }
        val columnWidth = (parent as? android.widget.GridView)?.columnWidth ?: 0
        // The square side is the grid's column width. When the parent is not a GridView or reports
        // no width yet, a third of the screen width is used, for example 360 px on a 1080 px
        // screen.
        val size = if (columnWidth > 0) columnWidth else activity.resources.displayMetrics.widthPixels / 3
        imageView.layoutParams = AbsListView.LayoutParams(size, size)
        Glide.with(activity).load(images[position]).centerCrop().into(imageView)
        return imageView
    }

    override fun onItemClick(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
        val url = images.getOrNull(position) ?: return
        val intent = Intent(Intent.ACTION_VIEW)
        intent.setDataAndType(Uri.parse(url), "image/*")
        try {
            activity.startActivity(intent)
        } catch (e: ActivityNotFoundException) {
            activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
        }
    }
}
