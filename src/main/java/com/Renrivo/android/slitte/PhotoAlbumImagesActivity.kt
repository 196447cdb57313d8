/*
 * Shows the images of one album in a grid. onCreate inflates the layout and paints the background
 * and header text from ColorManager. It then calls handleIntent, which reads the Album parcel from
 * the launching Intent, sets the title and the description header, loads the album's images from
 * DBAlbumsManager and builds the AlbumImageAdapter. onCreate attaches that adapter to the grid
 * only afterwards, so an Intent without the album extra leaves the grid empty. Back from the key
 * or the home button goes to the open web dialog when one is shown, and finishes the activity
 * otherwise.
 */
package com.Renrivo.android.slitte

import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import android.view.MenuItem
import android.view.View
import android.widget.GridView
import android.widget.TextView

import com.Renrivo.android.colors.ColorManager
import com.Renrivo.android.database.manager.DBAlbumsManager
import com.Renrivo.android.slitte.adapters.AlbumImageAdapter
import com.Renrivo.android.slitte.data.model.Album
import com.Renrivo.android.slitte.events.OnBackPressedEvent
import com.Renrivo.android.slitte.utils.events.EventBus
import com.Renrivo.android.slitte.web.WebDialog
import com.renrivo.utilities.logger.Log

class PhotoAlbumImagesActivity : BaseActivity() {

    companion object {

        val TAG = PhotoAlbumImagesActivity::class.java.name
        /**
         * Intent extra key under which callers put the Parcelable Album; handleIntent reads it
         * back with this same key.
         */
        const val INTENT_EXTRA_ALBUM_DATA = "INTENT_EXTRA_ALBUM_DATA"
    }
    private var m_gvPhotoGallery: GridView? = null
    private var m_vInfoHeader: View? = null
    private var m_tvInfoHeader: TextView? = null

    private var m_aiaImagesAdapter: AlbumImageAdapter? = null

    /**
     * Album data
     */
    private var m_album: Album? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        Log.v(TAG, "onCreate")
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_photoalbumimages)

        findViewById<View>(android.R.id.content).setBackgroundColor(ColorManager.getINSTANCE().tappBackground)

        m_gvPhotoGallery = findViewById<View>(R.id.gvPhotoAlbumGallery) as GridView
        m_vInfoHeader = findViewById(R.id.vAlbumInfoHeader)
        // The text view is looked up inside the header view, so m_tvInfoHeader is null when the
        // header is missing or its tvText view is not a TextView.
        m_tvInfoHeader = m_vInfoHeader?.findViewById<View>(R.id.tvText) as? TextView

        // The `!!` makes a tvText TextView inside the header a precondition of onCreate.
        m_tvInfoHeader!!.setTextColor(ColorManager.getINSTANCE().bodyText)

        intent?.let {
            handleIntent(it)
        }

        // m_aiaImagesAdapter is set only by handleIntent when the album extra is present;
        // otherwise this block is skipped and the grid gets neither adapter nor click listener.
        m_aiaImagesAdapter?.let {
            m_gvPhotoGallery?.apply {
                adapter = it
                setOnItemClickListener(it)
            }
        }
    }

    /**
     * @see com.Renrivo.android.slitte.BaseActivity.onResume
     */
    override fun onResume() {
        Log.v(TAG, "onResume")
        super.onResume()
    }

    /**
     * @see com.Renrivo.android.slitte.BaseActivity.onStart
     */
    override fun onStart() {
        Log.v(TAG, "onStart")
        super.onStart()
    }

    /**
     * @see com.Renrivo.android.slitte.BaseActivity.onStop
     */
    override fun onStop() {
        Log.v(TAG, "onStop")
        super.onStop()
    }

    /**
     * @see com.Renrivo.android.slitte.BaseActivity.onDestroy
     */
    override fun onDestroy() {
        Log.v(TAG, "onDestroy")
        m_aiaImagesAdapter = null
        super.onDestroy()
    }


    /**
     * @see com.Renrivo.android.slitte.BaseActivity.onPause
     */
    override fun onPause() {
        Log.v(TAG, "onPause")
        super.onPause()
    }

    /**
     * Handles Intent
     *
     * @param intent received intent
     */
    private fun handleIntent(intent: Intent) {
        Log.v(TAG, "handleIntent")

        if (intent.hasExtra(INTENT_EXTRA_ALBUM_DATA)) {
            // m_album stays nullable, so every use of it below goes through safe calls.
            m_album = intent.getParcelableExtra(INTENT_EXTRA_ALBUM_DATA)

            val actionBar = supportActionBar
            actionBar?.title = m_album?.name
            setActionBarColor()

            // Does this album has an info?
            if (!TextUtils.isEmpty(m_album?.description)){
                // Yes, so show it
                findViewById<View>(R.id.svAlbumsInfo).visibility = View.VISIBLE
                m_vInfoHeader?.visibility = View.VISIBLE
                m_tvInfoHeader?.text = m_album?.description
            } else {
                // No, so hide representing views
                findViewById<View>(R.id.svAlbumsInfo).visibility = View.GONE
                m_vInfoHeader?.visibility = View.GONE
            }

            // Get album images
            m_album?.apply {
                // The images are stored into the album object before the adapter is built, so the
                // adapter receives them together with the album.
                images = DBAlbumsManager.getInstance().getAlbumImages(id)
            }

            // Create Adapter
            m_aiaImagesAdapter = AlbumImageAdapter(this, m_album)
        }
    }

    /**
     * @see com.Renrivo.android.slitte.BaseActivity.onOptionsItemSelected
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        Log.v(TAG, "onOptionItemSelected")

        val itemId = item.itemId

        // Home is routed through onBackPressed so the web dialog check applies to it too; super
        // still runs afterwards and its result is returned.
        if (itemId == android.R.id.home) {
            onBackPressed()
        }

        return super.onOptionsItemSelected(item)
    }

    override fun onBackPressed() {
        Log.v(TAG, "onBackPressed")

        WebDialog.getInstance().apply {
            // While the web dialog is shown, back is posted as an OnBackPressedEvent on the
            // EventBus instead of finishing, so the activity stays open.
            if (isWebDialogIsShown) {
                EventBus.getInstance().post(OnBackPressedEvent())
            } else {
                finish()
            }
        }
    }
}
