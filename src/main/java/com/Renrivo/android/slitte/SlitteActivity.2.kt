package com.Renrivo.android.slitte

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGattCharacteristic
import android.hardware.SensorEventListener
import android.text.TextUtils
import android.view.View
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView
import com.Renrivo.android.chayns.api.models.Tapp
import com.Renrivo.android.chayns.calls.action.general.SetBottomTappsCall
import com.Renrivo.android.chayns.calls.data.Callback
import com.Renrivo.android.colors.ColorManager
import com.Renrivo.android.slitte.components.CustomBottomNavigationView
import com.Renrivo.android.slitte.events.OnSelectTapEvent
import com.Renrivo.android.slitte.fragments.base.OnTappScrollInterface
import com.Renrivo.android.slitte.keyboard.KeyboardHeightObserver
import com.Renrivo.android.slitte.keyboard.KeyboardHeightProvider
import com.Renrivo.android.slitte.manager.ScreenBlinkManager
import com.Renrivo.android.slitte.navigation.BaseNavigationManager
import com.Renrivo.android.slitte.nlevellist.NLevelAdapter
import com.Renrivo.android.slitte.qrscanner.SlidePanel.SlidingUpPanelLayout
import com.Renrivo.android.slitte.web.IChaynsWebView
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

import de.hdodenhof.circleimageview.CircleImageView
import java.util.ArrayList
import java.util.HashMap
import java.util.Objects

class SlitteActivity : BaseFragmentActivity(), BaseNavigationManager.OnPageChanged, OnTappScrollInterface, BaseFragmentActivity.IActivityResult, NLevelAdapter.IActivityInfo, IChaynsWebView.AdContainerListener, SensorEventListener, KeyboardHeightObserver {
    private var keyboardHeightProvider: KeyboardHeightProvider? = null
    var preventShowError = false
    var isScreenSmall = false
    var isLandscape = false

    private var rlHeaderContainer: RelativeLayout? = null
    private var rlHeaderErrorContainer: RelativeLayout? = null

    private var rlHeaderContainerBorder: View? = null

    private var rlBottomNavigationViewContainer: RelativeLayout? = null
    var isAnimating = false

    private var tvHeader: TextView? = null
    private var rlMainContent: RelativeLayout? = null
    private var rlFragmentContainer: RelativeLayout? = null
    private var rlChaynsContent: RelativeLayout? = null
    private var rlTempBackground: RelativeLayout? = null
    private var rlBottomNavigationView: RelativeLayout? = null
    public var fakeHandle: View? = null
    public var fakeHandleContainer: LinearLayout? = null
    public var ivChaynsLogoBackground: View? = null
    private var qrScannerBounceInterval: Long = 0

    private var profileImage: CircleImageView? = null
    private var mMapCover: View? = null

    var preLoadPagesStatus = HashMap<Int, Boolean>()
    var customBottomNavigationView: CustomBottomNavigationView? = null

    var navigationManager: BaseNavigationManager? = null
    var screenBlinkManager: ScreenBlinkManager? = null

    var slidingQRScannerLayout: SlidingUpPanelLayout? = null

    var lastVisitedUrl: String? = null
    var locationColorMode = ColorManager.MODE.LIGHT
    var showLocationOutAnimation = false
    var chaynsSiteViewColor: String? = null
    private var preLoadPageCheck: ArrayList<Int>? = null
    var outStandingTappSelectEvent: OnSelectTapEvent? = null

    private var userMode = Globals.eUserModes.User


    private var pbChaynsWebview: ProgressBar? = null
    private var lastTapps: ArrayList<Int>? = null

    var nListViewAdapter: NLevelAdapter? = null

    var currentSiteId: String? = null
    var pushUrl: String? = null
    var activityPaused = false

    var showNetworkError = false


    //Ble and Wlan
    var bleConnectionStatus = 0

    var scanBleCallback: Callback<Int>? = null
    var connectWifiBleCallback: Callback<Any>? = null
    var scanWifiCallback: Callback<Any>? = null

    var bleDevice: BluetoothDevice? = null
    var bleCharacteristic: BluetoothGattCharacteristic? = null


    companion object {
        /**
         * These keys must be assigned before any preference getter below runs; reading a lateinit
         * property first throws UninitializedPropertyAccessException.
         */
        private lateinit var BOTTOM_TAPPS: String
        private lateinit var BOTTOM_TAPPS_LIST: String
        private lateinit var BOTTOM_TAPPS_STYLE: String
        private lateinit var BOTTOM_SELECTED_TAPP: String
    }

    private val tappsStylePref: SetBottomTappsCall.IconStyle
        get() {
            val gson = Gson()
            // The style, the tapp list and the selected tapp all live in the one preferences file
            // named by BOTTOM_TAPPS.
            val sharedPreferences = getSharedPreferences(BOTTOM_TAPPS, MODE_PRIVATE)
            val storedTappsStyleString = sharedPreferences.getString(BOTTOM_TAPPS_STYLE, null)
            val type = object : TypeToken<SetBottomTappsCall.IconStyle>() {}.type
            return gson.fromJson(storedTappsStyleString, type)
        }

    private val selectedTappPref: Int
        get() {
            // -1 means no stored selection. It is also returned when parsing fails, because the
            // exception is caught before retVal is assigned.
            var retVal = -1
            try {
                val gson = Gson()
                val sharedPreferences = getSharedPreferences(BOTTOM_TAPPS, MODE_PRIVATE)
                val selectedTappString = sharedPreferences.getString(BOTTOM_SELECTED_TAPP, null)
                if (TextUtils.isEmpty(selectedTappString))
                    return -1
                // the stored tapp id is either a JSON string or a plain number
                retVal = if (isJSONValid(selectedTappString!!)) {
                    val type = object : TypeToken<String>() {}.type
                    val `val` = gson.fromJson<String>(selectedTappString, type)
                    // For example, a stored value of "\"42\"" decodes to "42" and then to 42. A
                    // non-numeric value throws NumberFormatException, which is caught, so the
                    // getter returns -1.
                    Objects.requireNonNull(`val`).toInt()
                } else {
                    val `val` = selectedTappString
                    `val`.toInt()
                }

            } catch (e: Exception) {
                e.printStackTrace()
            }

            return retVal
        }

    val lastSelectedTappId: Int
        get() {
            val navigationManager = navigationManager
            // -500 is returned only when there is no navigation manager, so callers can tell it
            // apart from the -1 that means no stored selection.
            val retVal = navigationManager?.lastSelectedTappId ?: -500
            return retVal
        }

    private val bottomTappsPref: ArrayList<Tapp>?
        get() {
            val gson = Gson()
            val sharedPreferences = getSharedPreferences(BOTTOM_TAPPS, MODE_PRIVATE)
            val tappsString = sharedPreferences.getString(BOTTOM_TAPPS_LIST, null)
            // The anonymous TypeToken subclass keeps the element type Tapp, so Gson builds Tapp
            // objects instead of generic maps.
            val type = object : TypeToken<ArrayList<Tapp>>() {}.type
            // Gson returns null for a null string, so the result is null when no list was stored.
            return gson.fromJson(tappsString, type)
        }

    val smartClientTappId: Int
        get() = resources.getInteger(R.integer.david3_tappid)


    private val currentTabName: String?
        get() {
            var tabName: String? = null
            // The result is null when the adapter or the navigation manager is missing. It is "0"
            // when the selected tapp is unknown or has no name.
            if (nListViewAdapter != null && navigationManager != null) {
                val currentTapp = nListViewAdapter!!.getTappByTappId(navigationManager!!.lastSelectedTappId)
                if (currentTapp != null && currentTapp.tapp != null)
                    tabName = currentTapp.tapp!!.name
                if (tabName == null)
                    tabName = "0"
            } else {
                tabName = null
            }
            return tabName
        }

    val isChaynsSiteViewVisible: Boolean
        get() = navigationManager?.chaynsLocationFragment?.webView?.visibility == View.VISIBLE && navigationManager?.chaynsLocationFragment?.isVisible == true

    val isSmartClientVisible: Boolean
        get() = isChaynsSiteViewVisible && navigationManager?.lastSelectedTappId == smartClientTappId

}
