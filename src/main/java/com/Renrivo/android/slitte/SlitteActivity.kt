package com.Renrivo.android.slitte

import android.Manifest.permission
import android.animation.ValueAnimator
import android.annotation.SuppressLint
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGattCharacteristic
import android.content.ComponentName
import android.content.Intent
import android.content.ServiceConnection
import android.content.res.Configuration
import android.database.ContentObserver
import android.graphics.Bitmap
import android.hardware.SensorEventListener
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.IBinder
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.animation.Animation
import android.webkit.GeolocationPermissions
import android.webkit.ValueCallback
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.drawerlayout.widget.DrawerLayout
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.Renrivo.android.chayns.calls.action.general.OrientationListenerCall
import com.Renrivo.android.chayns.calls.action.general.PageChangeListenerCall
import com.Renrivo.android.chayns.calls.action.general.SetBottomTappsCall
import com.Renrivo.android.chayns.calls.data.Callback
import com.Renrivo.android.colors.ColorManager
import com.Renrivo.android.helpers.NetworkUtils
import com.Renrivo.android.slitte.Ble.AutostartBleServerService
import com.Renrivo.android.slitte.Ble.BleServerService
import com.Renrivo.android.slitte.broadcast.NetworkStateChangedBroadcastReceiver
import com.Renrivo.android.slitte.components.CustomBottomNavigationView
import com.Renrivo.android.slitte.components.MoreBottomTabs
import com.Renrivo.android.slitte.data.model.ICallback
import com.Renrivo.android.slitte.data.model.ScreenRecordRequestStartCallback
import com.Renrivo.android.slitte.data.model.Tab
import com.Renrivo.android.slitte.data.model.TabGroup
import com.Renrivo.android.slitte.events.OnSelectTapEvent
import com.Renrivo.android.slitte.fragments.NewURLFragment
import com.Renrivo.android.slitte.fragments.base.OnTappScrollInterface
import com.Renrivo.android.slitte.keyboard.KeyboardHeightObserver
import com.Renrivo.android.slitte.keyboard.KeyboardHeightProvider
import com.Renrivo.android.slitte.manager.BleManager
import com.Renrivo.android.slitte.manager.ScreenBlinkManager
import com.Renrivo.android.slitte.manager.WebSocketManager
import com.Renrivo.android.slitte.navigation.BaseNavigationManager
import com.Renrivo.android.slitte.nlevellist.NLevelAdapter
import com.Renrivo.android.slitte.qrscanner.QrBubbleService
import com.Renrivo.android.slitte.qrscanner.SlidePanel.SlidingUpPanelLayout
import com.Renrivo.android.slitte.utils.Preferences
import com.Renrivo.android.slitte.web.ChaynsCodesWebView
import com.Renrivo.android.slitte.web.IChaynsWebView
import com.github.penfeizhou.animation.apng.APNGDrawable
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.renrivo.utilities.logger.Log
import de.hdodenhof.circleimageview.CircleImageView
import java.lang.ref.WeakReference
import java.util.ArrayList
import java.util.HashMap
import okhttp3.OkHttpClient

class SlitteActivity : BaseFragmentActivity(), BaseNavigationManager.OnPageChanged, OnTappScrollInterface, BaseFragmentActivity.IActivityResult, NLevelAdapter.IActivityInfo, IChaynsWebView.AdContainerListener, SensorEventListener, KeyboardHeightObserver {

    /**
     * One client per activity instance. mDesignRequestCallback keeps a reference to this activity.
     */
    private val mOkChaynsSiteDesignClient = OkHttpClient()
    private val mDesignRequestCallback = DesignRequestCallback(this)

    private var rotationObserver: ContentObserver? = null

    private var screenBlinkManager: ScreenBlinkManager? = null
    var geoLocationCallback: GeolocationPermissions.Callback? = null
    var geoLocationString: String? = null
    var externalUrl: String? = null
    var additionParam: String? = null
    /**
     * Starts true, so the first onResume can be told apart from later ones.
     */
    private var isFirstOnResume = true
    var isNewConfig = false
    private var isLandscape = false
    private var startedWithIntent = false
    private var processIntentAsync = false
    private var orientationListenerSamplingRate = 0

    private var tappsChanged = false

    private var chaynsSiteBundle: Bundle? = null
    private var lastVisitedUrl: String? = null
    private var oldActivityHeight = 0

    /**
     * mFilePathCallback and uploadMessage are the WebView file-chooser callbacks: the Array<Uri>
     * form and the single-Uri form.
     */
    private var mCameraPhotoPath: String? = null
    private var mFilePathCallback: ValueCallback<Array<Uri>>? = null
    private var uploadMessage: ValueCallback<Uri>? = null
    private var uploadImageUri: Uri? = null
    private var marginAdded = false
    var isFirstImageShown = true
    private var headerAnimation: ValueAnimator? = null
    private var headerBorderAnimation: ValueAnimator? = null
    private var restartHeaderAnimation = false
    private var headers: HashMap<String, String>? = null

    private var bleManager: BleManager? = null
    private var bleDevice: BluetoothDevice? = null
    private var bleCharacteristic: BluetoothGattCharacteristic? = null
    private var bleConnectionStatus = 0
    private var showNetworkError = false
    private var noPushNotification = false
    private var showNoSitesView = false
    private var scanBleCallback: Callback<Int>? = null
    private var connectWifiBleCallback: Callback<Any>? = null
    private var scanWifiCallback: Callback<Any>? = null
    private var writeStoragePermissionCallback: ICallback? = null
    private var bleServerService: AutostartBleServerService? = null
    private var bleServerCallback: Callback<Any>? = null
    /**
     * Each bound flag belongs to one connection: mBounded to mBleServiceConnection,
     * bleServiceBounded to mServiceConnection, mQrServiceBounded to mQrHeadServiceConnection.
     */
    private var bleServiceBounded = false
    private var mBounded = false
    private var mQrServiceBounded = false
    private var screenRecordingPermissionCallback: ICallback? = null
    private var requestScreenRecordingPermissionCallback: ScreenRecordRequestStartCallback? = null
    private var isKeyboardOpen = false
    private var isKeyboardReOpen = false
    private var keyboardHeight = 0
    private var keyboardHeightInDp = 0
    /**
     * lateinit: reading it before assignment throws UninitializedPropertyAccessException.
     */
    private lateinit var keyboardHeightProvider: KeyboardHeightProvider

    private var permissionLocationDialogShowing = false
    private var animLeftMargin = 0
    private var animTopMargin = 0
    private var anim: Animation? = null
    private var _colorMode: String? = null
    /**
     * Reads and writes go straight to the global ColorManager, so every holder of ColorManager
     * sees the change. Each assignment notifies listeners, even if the mode is unchanged.
     */
    var colorMode: ColorManager.MODE
        get() = ColorManager.colorMode
        set(mode) {
            ColorManager.colorMode = mode
            ColorManager.notifyModeChanged()
        }

    private var isAnimating = false
    private var fakeHandleContainer: LinearLayout? = null
    private var fakeHandle: View? = null

    //Cover
    private var topQRContent: View? = null
    private var mMapCover: View? = null
    var initialCoverMotionX = 0f
    var initialCoverMotionY = 0f
    private var currentGyroX = 0f
    private var currentGyroY = 0f
    private var isFirstYValue = false
    private var isShowSlidingQRScannerGyro = false
    private var isSlidingQRScannerRegistered = false
    private var slidingQRScannerLayout: SlidingUpPanelLayout? = null

    /**
     * -1 means no tapp id is set. The same convention applies to mNotSitesViewTappId.
     */
    private var mQrScannerBounceTappId = -1
    private var wasMultiWindow = false

    private var defaultGroupId = 0

    // Views of the activity layout
    private var inflater: LayoutInflater? = null
    private var drawerLayout: DrawerLayout? = null
    private var drawerBackground: RelativeLayout? = null
    private var llDrawView: LinearLayout? = null
    private var tabsListView: ListView? = null
    private var nListViewAdapter: NLevelAdapter? = null
    private var navigationManager: BaseNavigationManager? = null
    var bottomNavigationView: BottomNavigationView? = null
    private var customBottomNavigationView: CustomBottomNavigationView? = null
    private var currentItem: MenuItem? = null
    var rlBottomNavigationView: RelativeLayout? = null
    var rlBottomNavigationViewContainer: RelativeLayout? = null
    var rlChaynsContent: RelativeLayout? = null
    var rlTempBackground: RelativeLayout? = null
    private var rlFragmentContainer: RelativeLayout? = null
    private var rlHeaderContainer: RelativeLayout? = null
    private var rlHeaderContainerBorder: View? = null
    private var rlHeaderErrorContainer: RelativeLayout? = null
    private var rlMainContent: RelativeLayout? = null
    private var rlMenuContent: RelativeLayout? = null
    private var errorBorder: View? = null
    private var errorContent: RelativeLayout? = null
    private var errorContentText: TextView? = null
    private var ivError: ImageView? = null
    private var headerErrorIconColor = 0
    private var headerLogo: ImageView? = null
    private var tvHeader: TextView? = null
    private var tvHeaderContainer: LinearLayout? = null
    private var profileImage: CircleImageView? = null
    private var profileImageContainer: LinearLayout? = null
    private var ivChaynsLogo: ImageView? = null
    private var ivChaynsLogoBackground: View? = null
    private var chaynsLogoApng: APNGDrawable? = null
    private var chaynsAPNGAnimationStarted = false
    private var centerIconDrawable: Bitmap? = null
    private var pbChaynsWebview: ProgressBar? = null
    private var screenshot: ImageView? = null
    private var shadowBackground: ImageView? = null
    private var footer: View? = null
    private var vSnackbarContainer: View? = null
    private var vTouchDrag: View? = null

    private var chaynsSiteViewColor: String? = null
    var chaynsDeRedirectAction: Runnable? = null
    private var checkTutorial = false
    private var currentTimestamp: Long = 0
    private var forceSelectLocation = false
    private var lastBundle: Bundle? = null
    private var liveOrientationInfo = false
    private var login = false
    private var pageChangeListenerResponse: PageChangeListenerCall.PageChangeListenerResponse? = null
    private var permissions: ArrayList<String>? = null
    private var preventShowError = false
    private var pushTabId = 0
    private var pushUrl: String? = null
    private var pushUrlParam: String? = null
    private var queryBuilder: String? = null
    private var smartClientTappUrl: String? = null
    private var timeOnCreate: Long = 0
    private var wsManager: WebSocketManager? = null

    override fun appSizeChanged() {
    }

    /**
     * Runs on every configuration change, not only rotation. A locale or size change still
     * re-sends the orientation response and the LanguageChange event below.
     */
    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // When this debug flag is set, lastTappParams is overwritten on every configuration
        // change, and any value set by earlier navigation is lost.
        if (VcConfig.useFolfingOverlayInDebug) {
            lastTappParams = "demo.example/sample/page;00000000,0000000000000000"
        }
        MainThreadBus.getInstance().post(SendQrCode())
        resizeBounceQrView()
        val newOrientationLanscapte = newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE

        // isLandscape still holds the previous value here, so the broadcast fires only on a real
        // flip. It fires in either direction, under the same action name.
        if (isLandscape != newOrientationLanscapte) LocalBroadcastManager.getInstance(this)
            .sendBroadcast(Intent("ChangeOrientationPortrait"))

        // Must be updated after the comparison above. Moving it earlier would make the broadcast
        // never fire.
        isLandscape = newOrientationLanscapte
        // Unlike the broadcast, this response is sent even when the orientation did not change.
        if (isLandscape) {
            OrientationListenerCall.onlyResponse(OrientationListenerCall.Orientation.LANDSCAPE)
        } else {
            OrientationListenerCall.onlyResponse(OrientationListenerCall.Orientation.PORTRAIT)
        }
        // postExceptCurrent leaves out the current receiver, so this activity does not get its own
        // LanguageChange event.
        MainThreadBus.getInstance().postExceptCurrent(LanguageChange())
    }

    private fun endAnimation() {
    }

    var animationStarted = false

    /**
     * Inside the class this member shadows the companion's isFirstStart. An unqualified read gets
     * the preference value, and the companion flag needs SlitteActivity.isFirstStart.
     */
    private val isFirstStart: Boolean
        get() = Preferences.getPreference(applicationContext, "NO_PREV_TAB_ID")

    var differentLocation = false

    interface BleServerCallback {
        fun callback(connected: Boolean)
    }

    private var openScannerWithShortcut = false

    private var showLocationOutAnimation = false
    var chaynsSiteViewCreated = false



    companion object {
        val TAG = SlitteActivity::class.java.name

        /**
         * Request codes must stay distinct from each other so results reach the right handler.
         * FragmentActivity accepts only the lower 16 bits, which all these values fit.
         */
        const val INPUT_FILE_REQUEST_CODE = 16
        private const val CODE_DRAW_OVER_OTHER_APP_PERMISSION = 2084
        const val BUBBLE_QR_SCANNER_INTENT_CODE = 2085


        const val BUNDLE_CUSTOM_DOMAIN = "BUNDLE_CUSTOM_DOMAIN"

        const val INTENT_BLUETOOTH_ACTIVATED = 15

        private const val REQUEST_CODE_PERMISSION_WRITE_EXTERNAL_STORAGE = 1001
        private const val REQUEST_CODE_START_SCREEN_RECORD = 1002
        private const val REQUEST_CODE_SCREEN_RECORD_PERMISSIONS = 1003

        /**
         * Same string as the platform constant permission.WRITE_EXTERNAL_STORAGE, kept as a plain
         * String constant.
         */
        const val WRITE_EXTERNAL_STORAGE_PERMISSION = "android.permission.WRITE_EXTERNAL_STORAGE"

        /**
         * Both storage permissions are requested together for screen recording.
         */
        private val screenRecordPermissions = arrayOf(
            permission.READ_EXTERNAL_STORAGE,
            permission.WRITE_EXTERNAL_STORAGE
        )

        const val BUNDLE_FORCE_SELECT_LOCATION = "BUNDLE_FORCE_SELECT_LOCATION"
        const val BUNDLE_STICKY_LOCATION = "BUNDLE_STICKY_LOCATION"
        const val BUNDLE_SHOW_ANIMATION_IN = "BUNDLE_SHOW_ANIMATION_IN"
        const val BUNDLE_SHOW_ANIMATION_OUT = "BUNDLE_SHOW_ANIMATION_OUT"

        const val INTENT_CENTER_LOGO = "CENTER_LOGO"
        const val INTENT_ACTION_RELOAD_TAPP = "INTENT_ACTION_RELOAD_TAPP"
        const val INTENT_ACTION_CHAYNS_PROTOCOL = "INTENT_ACTION_CHAYNS_PROTOCOL"
        const val INTENT_ACTION_DYNAMIC_LINK_PROTOCOL = "INTENT_ACTION_DYNAMIC_LINK_PROTOCOL"

        private var loadingHandler: Handler? = null
        var isFirstStart = true

        /**
         * Used as keys, so changing a value breaks lookup of anything already stored under the old
         * key.
         */
        private var BOTTOM_TAPPS = "BOTTOM_TAPPS"
        private var BOTTOM_TAPPS_LIST = "BOTTOM_TAPPS_LIST"
        private var BOTTOM_TAPPS_STYLE = "BOTTOM_TAPPS_STYLE"
        private var BOTTOM_SELECTED_TAPP = "BOTTOM_SELECTED_TAPP"
        /**
         * Companion fields are shared by every instance of this activity in the process, so they
         * outlive a single create/destroy cycle.
         */
        private var shouldFinishOnNextDuplicateCreate = false

        private var chaynsCodesWebView: ChaynsCodesWebView? = null

        /**
         * This static field keeps a reference to an activity beyond its lifecycle. The lint
         * annotation only silences the warning.
         */
        @SuppressLint("StaticFieldLeak")
        private var instance: SlitteActivity? = null
        var UIHandler: Handler? = null
        private var firstTappId = 0




        const val BUNDLE_INSTANCE_STATE_USERMODE = "BUNDLE_INSTANCE_STATE_USERMODE"
    }

    private var qrBubbleService: QrBubbleService? = null

    private var mBleServiceConnection: ServiceConnection = object : ServiceConnection {
        override fun onServiceDisconnected(name: ComponentName) {
            mBounded = false
            bleServerService = null
        }

        // The safe cast means a foreign binder still sets mBounded to true, but leaves
        // bleServerService null, so publishServer is skipped.
        override fun onServiceConnected(name: ComponentName, service: IBinder) {
            val binder = service as? AutostartBleServerService.LocalBinder
            mBounded = true
            bleServerService = binder?.serverInstance
            bleServerService?.apply {
                publishServer()
            }
        }
    }

    private val mServiceConnection: ServiceConnection = object : ServiceConnection {
        override fun onServiceConnected(componentName: ComponentName, service: IBinder) {
            bleServiceBounded = true
            mBluetoothLeService = (service as? BleServerService.LocalBinder)?.service
            // The != true check treats both a null service and a false from initialize as failure,
            // and logs it.
            if (mBluetoothLeService?.initialize(this@SlitteActivity, bleServerCallback) != true) {
                Log.w("BleScanService", "Unable to initialize Bluetooth")
            }
        }

        override fun onServiceDisconnected(componentName: ComponentName) {
            mBluetoothLeService = null
            bleServiceBounded = false
        }
    }

    /**
     * Properties initialize in declaration order, so this null is assigned after
     * mServiceConnection is built. The callbacks run only after a later bind, so the initializer
     * never overwrites a connected service.
     */
    private var mBluetoothLeService: BleServerService? = null

    /**
     * This cast is not a safe cast like the BLE connections use. The preference is written on
     * every connect and left unchanged on disconnect.
     */
    private val mQrHeadServiceConnection: ServiceConnection = object : ServiceConnection {
        override fun onServiceConnected(componentName: ComponentName, service: IBinder) {
            val binder = service as QrBubbleService.LocalBinder
            mQrServiceBounded = true
            qrBubbleService = binder.serverInstance
            Preferences.setPreference(
                SlitteApp.appContext,
                "PREF_ENABLE_BUBBLE_GYRO_SCANN",
                true
            )
        }

        override fun onServiceDisconnected(componentName: ComponentName) {
            qrBubbleService = null
            mQrServiceBounded = false
        }
    }

    private var orientation = OrientationListenerCall.Orientation.PORTRAIT
    private var screenOrientation = OrientationListenerCall.Orientation.PORTRAIT
    private var pageChangeListenerCallback: Callback<PageChangeListenerCall.PageChangeListenerResponse>? = null
    private var orientationListenerCallback: Callback<OrientationListenerCall.OrientationInfo>? = null
    private var pageListenerTypes: ArrayList<Int>? = null
    private var isScreenSmall = false
    private var userMode = Globals.eUserModes.User
    var isShowSlidingQRScanner = false
    private var isInitAnimFinished = false
    private var qrScannerBounceInterval: Long = 0
    private var defaultIconStyle = SetBottomTappsCall.IconStyle.SOLID
    private var locationColorMode = ColorManager.MODE.LIGHT




    private var mNotSitesViewTappId = -1



    private var previousTabId = 0

    private val rightLabelPadding = 10
    private val leftLabelPadding = 10

    private var preLoadPagesStatus = HashMap<Int, Boolean>()

    /**
     * Weak references let the fragments be collected. get() may return null for any entry and must
     * be checked.
     */
    private val fragList: List<WeakReference<NewURLFragment>> = ArrayList<WeakReference<NewURLFragment>>()
    private var qrScannerTapps = ArrayList<Int>()

    var preLoadPageCheck = ArrayList<Int>()
    private var lastTappParams = ""

    private var currentSiteId: String? = null

    var bottomTabs: ArrayList<Tab>? = null
    var currentBottomTabs: ArrayList<Tab>? = null
    private var alAllTabs: ArrayList<TabGroup>? = null
    private var chaynsSiteViewInAnimation: Animation? = null
    var lastTapps: ArrayList<Int>? = null

    var chaynsSiteColorMode: ColorManager.MODE? = null
    private var createChaynsSiteOnNextResumeBundle: Bundle? = null


    var intentTabId : Int? = null

    var moreBottomTabs : MoreBottomTabs? = null



    private var activityPaused = false
    private var isResumed= false

    private var isFirstLogoShown= true
    private var headerSelectedTabId : Int? =-9000

    private var networkChangeBroadCast: NetworkStateChangedBroadcastReceiver? = null
    var centerIcon : ImageView? = null

    /**
     * Set once when the activity object is built, as the opposite of network availability at that
     * moment.
     */
    private var oldShow= NetworkUtils.isNetworkAvailable().not()
    private var outStandingTappSelectEvent : OnSelectTapEvent? = null


}
