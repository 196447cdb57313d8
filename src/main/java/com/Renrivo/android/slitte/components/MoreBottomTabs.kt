package com.Renrivo.android.slitte.components

import android.graphics.BitmapFactory
import android.graphics.PorterDuff
import android.graphics.drawable.BitmapDrawable
import android.text.TextUtils
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.Renrivo.android.slitte.R
import com.Renrivo.android.slitte.SlitteActivity
import com.Renrivo.android.slitte.SlitteApp
import com.Renrivo.android.slitte.data.FileManager
import com.Renrivo.android.slitte.data.model.Tab
import com.Renrivo.android.slitte.events.OnSelectTapEvent
import com.Renrivo.android.slitte.manager.LoginManager
import com.Renrivo.android.slitte.utils.events.EventBus

/**
 * The "more" view above the bottom bar: the user's image and name, then every tapp that has no
 * place in the bottom bar. A tap on a tapp selects it and closes the view.
 */
class MoreBottomTabs(
    private val activity: SlitteActivity,
    parent: RelativeLayout,
    tabs: ArrayList<Tab>?
) : LinearLayout(activity) {

    /** The tapps the view lists. */
    val moreTabsList = ArrayList<Tab>()

    private val ivUserImage = ImageView(activity)
    private val tvUserName = TextView(activity)
    private val listView = ListView(activity)
    private val adapter = MoreTabsAdapter()

    init {
        orientation = VERTICAL
        isClickable = true
        val density = resources.displayMetrics.density
        val padding = (16 * density).toInt()

        val header = LinearLayout(activity)
        header.orientation = HORIZONTAL
        header.gravity = Gravity.CENTER_VERTICAL
        header.setPadding(padding, padding, padding, padding)
        val imageSize = (40 * density).toInt()
        header.addView(ivUserImage, LayoutParams(imageSize, imageSize))
        tvUserName.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f)
        val nameParams = LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT)
        nameParams.leftMargin = padding
        header.addView(tvUserName, nameParams)
        header.setOnClickListener {
            hide()
            EventBus.getInstance().post(OnSelectTapEvent(-2, null, OnSelectTapEvent.TapEventType.TAPPID, false))
        }
        addView(header, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))

        listView.adapter = adapter
        listView.divider = null
        listView.setOnItemClickListener { _, _, position, _ ->
            val tab = moreTabsList.getOrNull(position) ?: return@setOnItemClickListener
            activity.hideMoreTabsView()
            EventBus.getInstance().post(OnSelectTapEvent(tab.tappID, null, OnSelectTapEvent.TapEventType.TAPPID, false))
        }
        addView(listView, LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f))

        val params = RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT)
        params.bottomMargin = resources.getDimensionPixelSize(R.dimen.bottom_navigation_height)
        visibility = View.GONE
        parent.addView(this, params)

        updateTabsList(tabs)
        updateUserImage()
        applyColors()
        // made hidden: the bar builds it (setBottomNavigationItemsV2), its "more" entry shows it
    }

    fun onResume() {
        applyColors()
        updateUserImage()
        adapter.notifyDataSetChanged()
    }

    fun show() {
        bringToFront()
        visibility = View.VISIBLE
        alpha = 0f
        animate().alpha(1f).setDuration(200).setListener(null).start()
    }

    fun hide() {
        animate().cancel()
        visibility = View.GONE
    }

    /** Lists [tabs] from now on (the suffixes are the badges). */
    fun updateTabsList(tabs: ArrayList<Tab>?) {
        moreTabsList.clear()
        if (tabs != null) {
            moreTabsList.addAll(tabs.filterNotNull())
        }
        adapter.notifyDataSetChanged()
    }

    /** Shows the user's image and name again (after login, logout or a new image). */
    fun updateUserImage() {
        val loginManager = LoginManager.getInstance()
        val name = listOfNotNull(loginManager?.firstName, loginManager?.lastName).joinToString(" ").trim()
        tvUserName.text = name
        val path = FileManager.getImagePath(SlitteApp.appContext, FileManager.eImageTypes.chaynsUserImage, "userimage.jpg")
        val bitmap = if (FileManager.existsFile(path)) BitmapFactory.decodeFile(path) else null
        if (bitmap != null) {
            ivUserImage.setImageBitmap(bitmap)
        } else {
            ivUserImage.setImageResource(R.drawable.unknown_user)
        }
    }

    private fun isDark(): Boolean = SlitteApp.isDarkModeOn(activity)

    private fun textColor(): Int = ContextCompat.getColor(activity,
            if (isDark()) R.color.more_bottom_text_color_dark_mode else R.color.more_bottom_text_color_light_mode)

    private fun applyColors() {
        setBackgroundColor(ContextCompat.getColor(activity,
                if (isDark()) R.color.more_bottom_background_color_dark_mode else R.color.more_bottom_background_color_light_mode))
        tvUserName.setTextColor(ContextCompat.getColor(activity,
                if (isDark()) R.color.more_bottom_background_name_color_dark_mode else R.color.more_bottom_background_name_color_light_mode))
    }

    /** One row per tapp: icon, name and badge. */
    private inner class MoreTabsAdapter : BaseAdapter() {
        override fun getCount(): Int = moreTabsList.size

        override fun getItem(position: Int): Any = moreTabsList[position]

        override fun getItemId(position: Int): Long = moreTabsList[position].tappID.toLong()

        override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
            val density = resources.displayMetrics.density
            val row = convertView as? LinearLayout ?: LinearLayout(activity).apply {
                orientation = HORIZONTAL
                gravity = Gravity.CENTER_VERTICAL
                val padding = (16 * density).toInt()
                setPadding(padding, (12 * density).toInt(), padding, (12 * density).toInt())
                val iconSize = (24 * density).toInt()
                addView(ImageView(activity), LayoutParams(iconSize, iconSize))
                val title = TextView(activity)
                title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15f)
                val titleParams = LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f)
                titleParams.leftMargin = padding
                addView(title, titleParams)
                addView(TextView(activity), LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT))
            }
            val tab = moreTabsList[position]
            val color = textColor()
            val icon = row.getChildAt(0) as ImageView
            val title = row.getChildAt(1) as TextView
            val badge = row.getChildAt(2) as TextView
            val bitmap = if (!TextUtils.isEmpty(tab.icon)) SlitteApp.faIconAsBitmap(tab.icon, false, null) else null
            if (bitmap != null) {
                val drawable = BitmapDrawable(resources, bitmap)
                drawable.setColorFilter(color, PorterDuff.Mode.SRC_ATOP)
                icon.setImageDrawable(drawable)
            } else {
                icon.setImageDrawable(null)
            }
            title.text = tab.text
            title.setTextColor(color)
            badge.text = tab.suffix?.text?.value ?: ""
            badge.setTextColor(color)
            return row
        }
    }
}
