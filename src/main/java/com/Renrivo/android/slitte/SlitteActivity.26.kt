package com.Renrivo.android.slitte

import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.hardware.SensorEventListener
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.provider.MediaStore
import android.text.TextUtils
import android.util.DisplayMetrics
import android.view.Surface
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.widget.LinearLayout
import android.widget.TextView
import com.Renrivo.android.chayns.calls.action.general.OrientationListenerCall
import com.Renrivo.android.chayns.calls.action.general.PageChangeListenerCall
import com.Renrivo.android.chayns.calls.data.Callback
import com.Renrivo.android.helpers.registerGravitySensor
import com.Renrivo.android.slitte.components.CustomBottomNavigationMenuItem
import com.Renrivo.android.slitte.components.CustomBottomNavigationView
import com.Renrivo.android.slitte.data.FileManager
import com.Renrivo.android.slitte.events.OnSelectTapEvent
import com.Renrivo.android.slitte.fragments.NewURLFragment
import com.Renrivo.android.slitte.fragments.base.OnTappScrollInterface
import com.Renrivo.android.slitte.keyboard.KeyboardHeightObserver
import com.Renrivo.android.slitte.manager.WebSocketManager
import com.Renrivo.android.slitte.navigation.BaseNavigationManager
import com.Renrivo.android.slitte.nlevellist.NLevelAdapter
import com.Renrivo.android.slitte.utils.Preferences
import com.Renrivo.android.slitte.web.IChaynsWebView
import com.renrivo.utilities.logger.Log
import de.hdodenhof.circleimageview.CircleImageView
import java.io.File
import java.io.IOException
import java.util.Arrays
import okhttp3.Call
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import org.json.JSONArray
import org.json.JSONException

class SlitteActivity : BaseFragmentActivity(),
    BaseNavigationManager.OnPageChanged,
    OnTappScrollInterface,
    BaseFragmentActivity.IActivityResult,
    NLevelAdapter.IActivityInfo,
    IChaynsWebView.AdContainerListener,
    SensorEventListener,
    KeyboardHeightObserver {

    @JvmField
    var preLoadPageCheck: ArrayList<Int> = ArrayList<Int>()
    private var navigationManager: BaseNavigationManager? = null
    private var tvHeader: TextView? = null
    private var customBottomNavigationView: CustomBottomNavigationView? = null
    private var orientationListenerSamplingRate = 0
    private var orientationListenerCallback: Callback<OrientationListenerCall.OrientationInfo>? = null
    private var liveOrientationInfo = false
    private var isKeyboardOpen = false
    private var queryBuilder: String? = null
    private var profileImageContainer: LinearLayout? = null
    private var profileImage: CircleImageView? = null

    /**
     * This prefers the pseudo QR image on the first tab, then the user image, then the
     * placeholder. The default argument is evaluated at each call.
     */
    private fun setUserProfileImage(isFirstTapp: Boolean = isFirstTabSelected()) {
        var bitmap: Bitmap? = null
        val pseudoQrPath = FileManager.getImagePath(SlitteApp.appContext, FileManager.eImageTypes.chaynsPseudoQR, "pseudoqr.png")
        if (isFirstTapp && FileManager.existsFile(pseudoQrPath)) {
            val file = File(pseudoQrPath)
            val size: Int = resources.getDimension(R.dimen.user_image_height_header).toInt()
            bitmap = decodeSampledBitmap(file.absolutePath, size, size)
        } else {
            val userImagePath = FileManager.getImagePath(SlitteApp.appContext, FileManager.eImageTypes.chaynsUserImage, "userimage.jpg")
            if (FileManager.existsFile(userImagePath)) {
                val file = File(userImagePath)
                val size: Int = resources.getDimension(R.dimen.user_image_height_header).toInt()
                bitmap = decodeSampledBitmap(file.absolutePath, size, size)
            } else {
                bitmap = BitmapFactory.decodeResource(resources, R.drawable.unknown_user)
            }
        }

        // On the first tab, the image opens the first tapp with showUserQr and the header text
        // selects id -2. On other tabs the image selects -2, and an empty listener leaves the
        // header text clickable but inert.
        if (isFirstTapp) {
            profileImageContainer?.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View) {
                    try {
                        queryBuilder = "?tappAction=showUserQr"
                        onSelectTabEvent(OnSelectTapEvent(firstTappId, queryBuilder, OnSelectTapEvent.TapEventType.FIRSTTAPP, false))
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
            })
            tvHeader?.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View) {
                    onSelectTabEvent(OnSelectTapEvent(-2, null, OnSelectTapEvent.TapEventType.TAPPID, false))
                }
            })
        } else {
            profileImageContainer?.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View) {
                    onSelectTabEvent(OnSelectTapEvent(-2, null, OnSelectTapEvent.TapEventType.TAPPID, false))
                }
            })
            tvHeader?.setOnClickListener { }
        }

        // Decoding runs on the calling thread; only setting the bitmap is posted to the UI thread.
        runOnUI(object : Runnable {
            override fun run() {
                profileImage?.setImageBitmap(bitmap)
            }
        })
    }

    enum class ACTIVITIES(val value: Int) {
        Preferences(0),
        Push(1);
    }

    fun orientationListener(interval: Int, ongoing: Boolean, callback: Callback<OrientationListenerCall.OrientationInfo>?) {
        liveOrientationInfo = ongoing
        // Intervals below 1000 ms are raised to 1000. For example, 200 becomes 1000 and 1500 stays
        // 1500.
        orientationListenerSamplingRate = if (interval < 1000) 1000 else interval
        orientationListenerCallback = callback
        // The gravity sensor is registered only when PREF_ENABLE_AUTO_SCANN is false, and that
        // preference defaults to true.
        if (!Preferences.getPreference(SlitteApp.appContext, "PREF_ENABLE_AUTO_SCANN", true)) registerGravitySensor(this)
    }

    private fun getScreenOrientation(): Int {
        val rotation: Int = getWindowManager().getDefaultDisplay().getRotation()
        val dm: DisplayMetrics = DisplayMetrics()
        getWindowManager().getDefaultDisplay().getMetrics(dm)
        val width: Int = dm.widthPixels
        val height: Int = dm.heightPixels
        val orientation: Int // if the device's natural orientation is portrait:

        // This finds the natural orientation. If the display is taller than wide at 0/180, or
        // wider than tall at 90/270, the device is naturally portrait and rotations map directly.
        // Otherwise everything shifts by 90 degrees. For example, a 1280x800 display at ROTATION_0
        // yields LANDSCAPE.
        if ((rotation == Surface.ROTATION_0
                        || rotation == Surface.ROTATION_180) && height > width || (rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270) && width > height) {
            orientation = when (rotation) {
                Surface.ROTATION_0 -> ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
                Surface.ROTATION_90 -> ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
                Surface.ROTATION_180 -> ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT
                Surface.ROTATION_270 -> ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE
                else -> {
                    Log.w(TAG, "Unknown screen orientation. Defaulting to portrait.")
                    ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
                }
            }
        } else {
            orientation = when (rotation) {
                Surface.ROTATION_0 -> ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
                Surface.ROTATION_90 -> ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
                Surface.ROTATION_180 -> ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE
                Surface.ROTATION_270 -> ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT
                else -> {
                    Log.w(TAG, "Unknown screen orientation. Defaulting to LANDSCAPE.")
                    ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
                }
            }
        }

        return orientation
    }

    private var pageChangeListenerCallback: Callback<PageChangeListenerCall.PageChangeListenerResponse>? = null
    private var pageChangeListenerResponse: PageChangeListenerCall.PageChangeListenerResponse? = null
    private var pageListenerTypes: ArrayList<Int?>? = null
    fun setPageChangeListener(active: Boolean, types: ArrayList<Int?>?, addTypes: ArrayList<Int?>?, removeTypes: ArrayList<Int?>?, callback: Callback<PageChangeListenerCall.PageChangeListenerResponse>?) {
        pageChangeListenerCallback = callback
        pageListenerTypes = types
        // A stored response is delivered once a listener registers with non-empty types that
        // include PUSH_NOTIFICATION. It is then cleared so it is delivered only once.
        if (pageChangeListenerResponse != null && types != null && types.size > 0) {
            if (pageListenerTypes != null && pageListenerTypes!!.contains(PageChangeListenerCall.ChangeType.PUSH_NOTIFICATION.value)) {
                pageChangeListenerCallback?.callback(pageChangeListenerResponse!!)
                pageChangeListenerResponse = null
            }
        }
    }

    fun startInternalActivity(activity: ACTIVITIES?) {
        val activityClass: Class<*>? = when (activity) {
            ACTIVITIES.Push -> NewPushPreferenceActivity::class.java
            ACTIVITIES.Preferences -> SlittePreferenceActivity::class.java
            else -> null
        }
        startActivity(Intent(this, activityClass))
        overridePendingTransition(R.anim.slide_in_from_right, R.anim.slide_out_to_left)
    }

    fun startIntercomActivity(bundle: Bundle?) {
        // Both a view id and "VIEW_URL" are required; otherwise nothing happens.
        if (bundle != null && !TextUtils.isEmpty(bundle.getString(IntercomThreadActivity.VIEW_ID))
                && !TextUtils.isEmpty(bundle.getString("VIEW_URL"))) {
            // An existing thread activity receives the new bundle directly and is brought forward
            // by REORDER_TO_FRONT instead of being recreated.
            if (IntercomThreadActivity.Companion.getInstance() == null) {
                val inputManager: InputMethodManager? = getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager
                var focusView: View? = null
                if (navigationManager?.currentFragment is NewURLFragment) {
                    val fragment: NewURLFragment? = navigationManager?.currentFragment as? NewURLFragment
                    focusView = fragment?.webView
                }
                var delay = 0
                // the keyboard is hidden first and the thread opens after a short delay
                if (inputManager != null && focusView != null && isKeyboardOpen) {
                    inputManager.hideSoftInputFromWindow(focusView.windowToken, 0)
                    delay = 200
                }
                Handler().postDelayed(object : Runnable {
                    override fun run() {
                        val intercomIntent = Intent(this@SlitteActivity, IntercomThreadActivity::class.java)
                        intercomIntent.putExtra(IntercomThreadActivity.INTERCOM_BUNDLE, bundle)
                        intercomIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
                        startActivity(intercomIntent)
                    }
                }, delay.toLong())
            } else {
                try {
                    IntercomThreadActivity.Companion.getInstance()?.setBundle(bundle)
                    val intercomIntent = Intent(this, IntercomThreadActivity::class.java)
                    intercomIntent.putExtra(IntercomThreadActivity.INTERCOM_BUNDLE, bundle)
                    intercomIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
                    startActivity(intercomIntent)
                } catch (e: Exception) {
                    e.printStackTrace()
                    Log.e(TAG, e, "startIntercomActivity exception")
                }
            }
        }
    }

    private var mFilePathCallback: ValueCallback<Array<Uri>?>? = null
    private var mCameraPhotoPath: String? = null

    fun startSelectContentActivity(filePathCallback: ValueCallback<Array<Uri>?>?, fileChooserParams: WebChromeClient.FileChooserParams) {
        // A chooser callback that is still open must be answered before it is replaced. Passing
        // null reports the earlier pick as cancelled, so the WebView can accept a new file
        // request.
        if (mFilePathCallback != null) {
            mFilePathCallback!!.onReceiveValue(null)
        }
        mFilePathCallback = filePathCallback
        val extensions: ArrayList<String> = ArrayList<String>(Arrays.asList(*fileChooserParams.getAcceptTypes()))
        val videoMode: Boolean
        // Only a truly empty accept list counts as video mode, and video mode turns off the camera
        // option. A page sending [""] has size 1 here, so it is not video mode, but it is emptied
        // on the next removal and ends with no camera either.
        videoMode = if (extensions.size == 0) {
            true
        } else {
            false
        }
        val selectImageIntent: Intent = Intent(Intent.ACTION_GET_CONTENT)
        var takePictureIntent: Intent? = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
        extensions.remove("")
        var imageFound: Boolean = false
        for (string: String in extensions) {
            if (string.contains("img/")) {
                imageFound = true
            }
            if (string.contains("image/")) {
                imageFound = true
            }
            if (string.contains("*/")) {
                imageFound = true
            }
            if (imageFound) break
        }
        if (videoMode || !imageFound) {
            takePictureIntent = null
        } else {
            takePictureIntent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
        }
        selectImageIntent.addCategory(Intent.CATEGORY_OPENABLE)
        selectImageIntent.setType("*/*")
        // With no accept types left, every type is offered. Otherwise the page's own accept array
        // is passed as given.
        if (extensions.size == 0) selectImageIntent.putExtra(Intent.EXTRA_MIME_TYPES, arrayOf<String>("*/*")) else selectImageIntent.putExtra(Intent.EXTRA_MIME_TYPES, fileChooserParams.getAcceptTypes())
        if (takePictureIntent != null && takePictureIntent.resolveActivity(getPackageManager()) != null && imageFound) {
            var photoUri: Uri? = null
            try {
                val values: ContentValues = ContentValues()
                // The camera writes into a MediaStore row created in advance. Its URI is kept in
                // mCameraPhotoPath so the captured photo can be found once the chooser returns.
                photoUri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values)
            } catch (e: Exception) {
                e.printStackTrace()
                Log.e(TAG, e, "Unable to create Image File")
            }
            // If the row cannot be created, the chooser offers content selection only.
            if (photoUri == null) {
                takePictureIntent = null
            } else {
                mCameraPhotoPath = photoUri.toString()
                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri)
            }
        } else {
            takePictureIntent = null
        }
        val intentArray: Array<Intent?>
        intentArray = if (takePictureIntent != null) {
            arrayOf<Intent?>(takePictureIntent)
        } else {
            arrayOfNulls<Intent>(0)
        }
        val chooserIntent: Intent = Intent(Intent.ACTION_CHOOSER)
        chooserIntent.putExtra(Intent.EXTRA_INTENT, selectImageIntent)
        chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, intentArray)
        // When a thread activity exists, it launches the chooser itself, so the result with
        // request code 16 reaches that activity and not this one.
        val instance: IntercomThreadActivity? = IntercomThreadActivity.Companion.getInstance()
        if (instance != null) {
            instance.startActivityForResult(chooserIntent, 16)
        } else {
            startActivityForResult(chooserIntent, 16)
        }
    }

    fun updateSmartClientBadges(badgesText: String) {
        var david3MenuItem: CustomBottomNavigationMenuItem? = null
        if (customBottomNavigationView != null) {
            // Badges go to the tab whose id is R.integer.david3_tappid. If the navigation view or
            // that tab is missing, the update does nothing.
            david3MenuItem = customBottomNavigationView!!.getMenuItemByTabId(resources.getInteger(R.integer.david3_tappid))
        }
        val david3MenuItemFinal: CustomBottomNavigationMenuItem? = david3MenuItem
        runOnUiThread(Runnable { david3MenuItemFinal?.setBadge(badgesText) })
    }

    private var wsManager: WebSocketManager? = null
    fun connectBadgesSocket() {
        // Socket calls are posted to the main looper, so callers may use any thread. The manager
        // is created once, and later calls restart its connection.
        Handler(Looper.getMainLooper()).post(object : Runnable {
            override fun run() {
                if (wsManager == null) {
                    wsManager = WebSocketManager(SlitteApp.appContext!!)
                } else {
                    wsManager?.restartWebsocketConnection()
                }
            }
        })
    }

    fun restartBadgesSocket() {
        Handler(Looper.getMainLooper()).post(object : Runnable {
            override fun run() {
                // The badge is cleared first so an old count is not shown until the socket reports
                // again.
                updateSmartClientBadges("")
                wsManager?.restartWebsocketConnection()
            }
        })
    }

    fun closeBadgesSocket() {
        Handler(Looper.getMainLooper()).post(object : Runnable {
            override fun run() {
                wsManager?.closeWebSocketConnection(null)
            }
        })
    }

    fun openAppRating(): Boolean {
        if (!SlitteApp.isGooglePlayServicesAvailable()) {
            return false
        }
        // The market URI is limited to the Play Store package. The method returns false when Play
        // services are unavailable or the launch throws.
        val uri: Uri = Uri.parse("market://details?id=" + getPackageName())
        val goToMarket: Intent = Intent(Intent.ACTION_VIEW, uri)
        goToMarket.setPackage("com.android.vending")
        // The store opens as a separate task that is dropped from history when left, so going back
        // returns here.
        goToMarket.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY or
                Intent.FLAG_ACTIVITY_NEW_DOCUMENT or
                Intent.FLAG_ACTIVITY_MULTIPLE_TASK)
        return try {
            startActivity(goToMarket)
            true
        } catch (e: Exception) {
            Log.v(TAG, e)
            false
        }
    }

    private fun getTappPreload() {
        val client: OkHttpClient = OkHttpClient()
        client.dispatcher().cancelAll()
        val appContext: Context = SlitteApp.appContext!!
        val requestUrl: String = ("https://service.example/v0.5/" +
                appContext.getResources().getInteger(R.integer.locationid) +
                "/" +
                "TappPreload")
        val request: Request = Request.Builder()
            .url(requestUrl)
            .header("User-Agent", SlitteApp.getUserAgent())
            .header("Accept", "application/json")
            .header("Content-Type", "application/json")
            .header("Connection", "Keep-Alive")
            .header("Keep-Alive", "timeout=10")
            .build()
        client.newCall(request).enqueue(object : okhttp3.Callback {
            override fun onFailure(call: Call, ex: IOException) {
                Log.e(TAG, "getTappPreload onFailure Failure: $ex")
            }

            @Throws(IOException::class)
            override fun onResponse(call: Call, response: Response) {
                try {
                    // A failed or bodiless response leaves preLoadPageCheck unchanged. This
                    // callback runs on an OkHttp worker thread, not the UI thread.
                    if (!response.isSuccessful() || response.body() == null) {
                        return
                    }
                    // The body must be a JSON array of integers. A bad entry stops the loop, but
                    // integers added before it stay.
                    val array: JSONArray = JSONArray(response.body()!!.string())
                    for (i: Int in 0 until array.length()) {
                        // Entries are appended and never cleared here, so repeated calls can add
                        // duplicates.
                        preLoadPageCheck.add(array.getInt(i))
                    }
                } catch (e: JSONException) {
                    Log.e(TAG, "getTappPreload onResponse Failure: $e")
                }
            }
        })
    }
}
