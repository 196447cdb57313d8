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
import android.text.TextUtils
import com.Renrivo.android.chayns.api.models.Tapp
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import java.util.Objects
import android.content.Context
import android.content.IntentFilter
import android.content.res.Resources
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.ConnectivityManager
import android.os.Build
import android.os.CountDownTimer
import android.os.Looper
import android.view.Surface
import android.view.WindowManager
import androidx.coordinatorlayout.widget.CoordinatorLayout
import com.Renrivo.android.helpers.loadWaitCursor
import com.Renrivo.android.helpers.initGravitySensor
import com.Renrivo.android.helpers.registerGravitySensor
import com.Renrivo.android.helpers.registerRotationSensor
import com.Renrivo.android.slitte.adapters.FitsSystemWindowLayout
import com.Renrivo.android.slitte.manager.AirdentifyManager
import com.Renrivo.android.slitte.manager.AppReviewManager
import com.Renrivo.android.slitte.manager.BeaconHandler
import com.Renrivo.android.slitte.manager.LoggingManager
import com.Renrivo.android.slitte.manager.LoginManager
import com.Renrivo.android.slitte.manager.SettingsManager
import com.Renrivo.android.slitte.manager.TabManager
import com.Renrivo.android.slitte.service.SlitteDataService
import com.Renrivo.android.utils.thread.TaskExecutor
import android.app.NotificationManager
import android.provider.Settings
import android.webkit.WebView
import com.Renrivo.android.helpers.StaticMethods
import com.Renrivo.android.slitte.qrscanner.QRScannerSlidingDialog
import com.Renrivo.android.slitte.qrscanner.TransparencyBarcodeScannerDialog
import com.Renrivo.android.slitte.utils.events.EventBus
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import com.renrivo.utilities.logger.LogData
import android.os.AsyncTask
import android.view.inputmethod.InputMethodManager
import androidx.fragment.app.Fragment
import com.Renrivo.android.helpers.unregisterGravitySensor
import com.Renrivo.android.helpers.unregisterRotationObserver
import com.Renrivo.android.helpers.ShortcutBuilder
import com.Renrivo.android.slitte.events.OnStopDataTransferEvent
import com.Renrivo.android.slitte.manager.Beacon.BeaconLocationManager
import com.Renrivo.android.slitte.manager.BlePersonFinderManager
import com.Renrivo.android.slitte.service.AudioStreamService
import com.Renrivo.android.slitte.service.SingletonServiceManager
import com.Renrivo.android.slitte.web.ChaynsLocationWebView
import android.Manifest
import android.content.pm.PackageManager
import android.speech.RecognizerIntent
import androidx.core.app.ActivityCompat
import com.Renrivo.android.barcode.activities.CameraActivity
import com.Renrivo.android.chayns.calls.action.general.RequestGeoLocationCall
import com.Renrivo.android.slitte.SlitteApp.Companion.isBluetoothOn
import com.Renrivo.android.slitte.SlitteApp.Companion.isChaynsApp
import com.Renrivo.android.slitte.events.OnBluetoothEnabledCallback
import com.Renrivo.android.slitte.manager.BluetoothManager
import com.Renrivo.android.slitte.manager.PaymentManager
import com.Renrivo.android.slitte.qrscanner.QRScannerActivity
import com.Renrivo.android.slitte.web.ChaynsWebViewCallback
import com.Renrivo.android.slitte.web.call.ChaynsUIActionFactory
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.wallet.AutoResolveHelper
import com.google.android.gms.wallet.PaymentData
import com.renrivo.android.utilities.ble.ride.ExternalRideManager
import com.twitter.sdk.android.core.identity.TwitterAuthClient
import android.app.Activity
import android.content.pm.ActivityInfo
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.view.MotionEvent
import com.Renrivo.android.chayns.calls.action.general.OrientationListenerCall.Orientation
import com.Renrivo.android.chayns.calls.action.general.UploadImageCall
import com.Renrivo.android.chayns.calls.data.Gyroscope
import com.Renrivo.android.slitte.Globals.eUserModes
import com.Renrivo.android.slitte.events.OnNFCEvent
import com.Renrivo.android.slitte.fragments.ChaynsLocationFragment
import com.Renrivo.android.slitte.fragments.base.BaseListFragment
import android.webkit.CookieManager
import com.Renrivo.android.slitte.events.OnBackPressedEvent
import com.Renrivo.android.slitte.web.WebDialog
import com.Renrivo.android.slitte.widgets.CustomToast
import java.util.Locale
import android.nfc.NfcAdapter
import com.Renrivo.android.sdk.login.LoginTypes
import com.Renrivo.android.slitte.events.OnNFCReceivedFromSystemIntentEvent
import com.Renrivo.android.slitte.data.model.BeaconLocationRequest
import com.Renrivo.android.slitte.manager.MyChaynsPushManager
import com.Renrivo.android.slitte.manager.startIntercomApp
import java.net.URLEncoder
import android.animation.Animator
import android.animation.ArgbEvaluator
import android.animation.ObjectAnimator
import android.graphics.Point
import android.view.ViewGroup
import android.view.animation.AnimationUtils
import androidx.core.content.ContextCompat
import com.Renrivo.android.colors.ColorManager.MODE
import android.graphics.BitmapFactory
import android.graphics.drawable.BitmapDrawable
import com.Renrivo.android.slitte.data.FileManager
import java.io.File
import android.content.res.ColorStateList
import com.Renrivo.android.chayns.api.models.MyChaynsPushContents
import com.Renrivo.android.slitte.data.model.MyChaynsPushData
import com.Renrivo.android.slitte.service.ChaynsFirebaseMessagingService
import com.Renrivo.android.slitte.smartclient.EmailActionObject
import com.Renrivo.android.slitte.web.call.ChaynsScreenRecordingFactory
import kotlin.math.roundToInt
import android.graphics.drawable.Drawable
import android.view.animation.DecelerateInterpolator
import android.webkit.WebChromeClient
import com.Renrivo.android.slitte.manager.PermissionManager
import com.bumptech.glide.Glide
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target
import okhttp3.Request
import android.webkit.URLUtil
import com.Renrivo.android.slitte.nlevellist.NLevelItem
import com.google.android.material.bottomnavigation.BottomNavigationItemView
import com.google.android.material.bottomnavigation.BottomNavigationMenuView
import org.json.JSONObject
import android.util.Base64
import androidx.core.graphics.BlendModeColorFilterCompat
import androidx.core.graphics.BlendModeCompat
import com.bumptech.glide.request.target.CustomTarget
import com.bumptech.glide.request.transition.Transition
import android.util.TypedValue
import android.view.Gravity
import android.view.animation.AlphaAnimation
import androidx.vectordrawable.graphics.drawable.Animatable2Compat
import com.Renrivo.android.icons.iconify.Iconify
import com.github.penfeizhou.animation.loader.AssetStreamLoader
import android.animation.AnimatorListenerAdapter
import com.Renrivo.android.icons.iconify.FAIconManager
import com.Renrivo.android.slitte.SlitteApp.Companion.appContext
import com.Renrivo.android.slitte.SlitteApp.Companion.isDarkModeOn
import kotlin.jvm.internal.Ref
import com.Renrivo.android.slitte.web.ChaynsWebView
import com.Renrivo.android.chayns.calls.action.general.QRScanCall
import com.Renrivo.android.slitte.qrscanner.SlidePanel.SlidingUpPanelLayout.PanelState
import android.location.Location
import android.location.LocationManager
import android.media.projection.MediaProjectionManager
import com.Renrivo.android.chayns.calls.action.general.BleWifiConnectCall
import com.Renrivo.android.chayns.calls.action.general.GetRadioInfoCall
import com.Renrivo.android.chayns.calls.action.general.SetLanConfigOnBlePeripheralCall
import com.Renrivo.android.chayns.calls.action.general.TobitLoginCall
import com.Renrivo.android.helpers.GPSManager
import com.Renrivo.android.slitte.events.OnAudioStreamStatusChangedEvent
import com.Renrivo.android.slitte.events.OnFileChooserEvent
import com.Renrivo.android.slitte.events.OnLoggedInEvent
import com.Renrivo.android.slitte.events.OnLoggedOutEvent
import com.Renrivo.android.slitte.manager.DialogManager
import com.Renrivo.android.slitte.network.events.OnUserImageChanged
import com.Renrivo.android.slitte.utils.callbacks.IValueCallback
import com.squareup.otto.Subscribe
import java.io.BufferedInputStream
import java.io.IOException
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL
import java.util.Calendar
import java.util.GregorianCalendar
import com.Renrivo.android.chayns.calls.action.general.AuthProvidersLoginCall
import com.Renrivo.android.chayns.calls.data.AuthLoginResponse
import com.Renrivo.android.database.manager.DBAlbumsManager
import com.Renrivo.android.slitte.data.model.Album
import com.Renrivo.android.slitte.events.OnAppBackgroundUpdate
import com.Renrivo.android.slitte.events.OnInstaLoggedInEvent
import com.Renrivo.android.slitte.events.OnNetworkChangeEvent
import com.Renrivo.android.slitte.events.OnPaypalLoggedInEvent
import com.Renrivo.android.slitte.events.OnProCardEvent
import com.Renrivo.android.slitte.events.OnSelectAlbumEvent
import com.Renrivo.android.slitte.events.OnShowKeyboardEvent
import com.Renrivo.android.slitte.events.OnUpdateCompleteEvent
import com.Renrivo.android.slitte.manager.NFCManager
import com.Renrivo.android.slitte.manager.SnackbarManager
import com.Renrivo.android.slitte.manager.SubTappManager
import com.Renrivo.android.slitte.service.NFCRecognitionCheckService
import com.Renrivo.android.slitte.task.SelectTappTask
import android.widget.IconTextView
import com.Renrivo.android.chayns.calls.data.DavidServerResponse
import com.Renrivo.android.slitte.events.OnAppleLoggedInEvent
import com.Renrivo.android.slitte.events.OnDavidServerChangedEvent
import com.Renrivo.android.slitte.events.OnSubTappChanged
import com.Renrivo.android.slitte.manager.FontManager
import com.Renrivo.android.slitte.network.events.OnTabsChangedEvent
import com.Renrivo.android.slitte.web.call.ChaynsUIFactory
import android.animation.AnimatorSet
import android.app.PendingIntent
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.text.TextPaint
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.tasks.Task
import org.json.JSONArray
import org.json.JSONException
import android.content.ContentValues
import android.provider.MediaStore
import android.util.DisplayMetrics
import com.Renrivo.android.slitte.components.CustomBottomNavigationMenuItem
import java.util.Arrays
import okhttp3.Call
import okhttp3.Response
import android.app.ActivityManager
import android.app.ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
import android.net.MailTo
import android.webkit.WebViewClient
import android.widget.FrameLayout
import com.Renrivo.android.slitte.service.AppStartAudioService
import android.net.http.SslError
import android.webkit.SslErrorHandler
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import com.Renrivo.android.slitte.manager.AppCacheManager

/**
 * Main activity holding the start logo, first image, bottom navigation and sliding QR scanner
 * panel, and coordinating their animations.
 *
 * Routes activity and permission results back to the web view or manager that started each
 * request, keyed by request code.
 *
 * Event-bus handlers for NFC, data download, keyboard, network, login, album and tab selection.
 */
class SlitteActivity : BaseFragmentActivity(), BaseNavigationManager.OnPageChanged, OnTappScrollInterface, BaseFragmentActivity.IActivityResult, NLevelAdapter.IActivityInfo, IChaynsWebView.AdContainerListener, SensorEventListener, KeyboardHeightObserver {

    /**
     * One client per activity instance. mDesignRequestCallback keeps a reference to this activity.
     */
    private val mOkChaynsSiteDesignClient = OkHttpClient()
    private val mDesignRequestCallback = DesignRequestCallback(this)

    private var rotationObserver: ContentObserver? = null

    var screenBlinkManager: ScreenBlinkManager? = null

    var geoLocationCallback: GeolocationPermissions.Callback? = null
    var geoLocationString: String? = null
    var externalUrl: String? = null
    var additionParam: String? = null
    /**
     * Starts true, so the first onResume can be told apart from later ones.
     */
    private var isFirstOnResume = true
    var isNewConfig = false
    var isLandscape = false

    var startedWithIntent: Boolean = false
    private var processIntentAsync = false
    private var orientationListenerSamplingRate = 0

    private var tappsChanged = false

    private var chaynsSiteBundle: Bundle? = null
    var lastVisitedUrl: String? = null
    private var oldActivityHeight = 0

    /**
     * mFilePathCallback and uploadMessage are the WebView file-chooser callbacks: the Array<Uri>
     * form and the single-Uri form.
     */
    private var mCameraPhotoPath: String? = null
    private var mFilePathCallback: ValueCallback<Array<Uri>?>? = null
    private var uploadMessage: ValueCallback<Uri>? = null
    private var uploadImageUri: Uri? = null
    private var marginAdded = false
    var isFirstImageShown = true
    private var headerAnimation: ValueAnimator? = null
    private var headerBorderAnimation: ValueAnimator? = null
    private var restartHeaderAnimation = false
    private var headers: HashMap<String, String>? = null

    private var bleManager: BleManager? = null
    var bleDevice: BluetoothDevice? = null
    var bleCharacteristic: BluetoothGattCharacteristic? = null


    //Ble and Wlan
    var bleConnectionStatus = 0

    var showNetworkError = false


    private var noPushNotification = false
    private var showNoSitesView = false
    var scanBleCallback: Callback<Int>? = null
    var connectWifiBleCallback: Callback<Any>? = null
    var scanWifiCallback: Callback<Any>? = null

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

    var isAnimating = false

    public var fakeHandleContainer: LinearLayout? = null
    public var fakeHandle: View? = null
    //Cover
    private var topQRContent: View? = null
    private var mMapCover: View? = null
    var initialCoverMotionX = 0f
    var initialCoverMotionY = 0f
    private var currentGyroX = 0f
    private var currentGyroY = 0f
    private var isFirstYValue = false
    var isShowSlidingQRScannerGyro: Boolean = false
    private var isSlidingQRScannerRegistered = false
    var slidingQRScannerLayout: SlidingUpPanelLayout? = null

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
    var nListViewAdapter: NLevelAdapter? = null

    var navigationManager: BaseNavigationManager? = null
    var bottomNavigationView: BottomNavigationView? = null
    var customBottomNavigationView: CustomBottomNavigationView? = null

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
    public var ivChaynsLogoBackground: View? = null
    private var chaynsLogoApng: APNGDrawable? = null
    var chaynsAPNGAnimationStarted: Boolean = false
    private var centerIconDrawable: Bitmap? = null
    private var pbChaynsWebview: ProgressBar? = null
    private var screenshot: ImageView? = null
    private var shadowBackground: ImageView? = null
    private var footer: View? = null
    private var vSnackbarContainer: View? = null
    private var vTouchDrag: View? = null

    var chaynsSiteViewColor: String? = null
    var chaynsDeRedirectAction: Runnable? = null
    private var checkTutorial = false
    private var currentTimestamp: Long = 0
    private var forceSelectLocation = false
    private var lastBundle: Bundle? = null
    private var liveOrientationInfo = false
    private var login = false
    private var pageChangeListenerResponse: PageChangeListenerCall.PageChangeListenerResponse? = null
    private var permissions: ArrayList<String>? = null
    var preventShowError = false
    private var pushTabId = 0
    var pushUrl: String? = null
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
        Log.v(TAG, "onConfigurationChanged")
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


        val currentFragment: Fragment? = navigationManager?.currentFragment
        if (currentFragment is NewURLFragment) {
            currentFragment.recalculateView()
        } else if (currentFragment is BaseListFragment) {
            currentFragment.recalculateView()
        }

        setChaynsIconColor()

        if (SlitteApp.isChaynsApp()) {
            initErrorHeader()

            if (LoginManager.instance?.isSmartClientActive == LoginManager.SmartClientStatus.ACTIVE) {
                LoginManager.instance?.updateSmartClientBadges()
            }

            // Only explicit night-on and night-off values change the colours. Any other value
            // keeps the previous locationColorMode.
            when (newConfig.uiMode and Configuration.UI_MODE_NIGHT_MASK) {
                Configuration.UI_MODE_NIGHT_YES -> {
                    locationColorMode = ColorManager.MODE.DARK
                    setToolbarBackgroundColor(false, true, this)
                    if (SlitteApp.isChaynsApp() && !isChaynsSiteViewVisible) {
                        SlitteApp.setStatusBarColor(instance as Activity, 0)
                    }
                    CustomToast.setNewColor()
                }
                Configuration.UI_MODE_NIGHT_NO -> {
                    locationColorMode = ColorManager.MODE.LIGHT
                    setToolbarBackgroundColor(false, true, this)
                    if (SlitteApp.isChaynsApp() && !isChaynsSiteViewVisible) {
                        SlitteApp.setStatusBarColor(instance as Activity, 0)
                        SlitteApp.setStatusBarTextColor(this as Activity, false)
                    }
                    CustomToast.setNewColor()
                }

            }


            // Runs after the night-mode branch, so while the smart client is visible its status
            // bar colours override those set above.
            if (SlitteApp.isChaynsApp() && isSmartClientVisible) {
                SlitteApp.setStatusBarColor(this as Activity, SlitteApp.isDarkModeOn(this as Context))

                SlitteApp.setStatusBarTextColor(this as Activity, SlitteApp.isDarkModeOn(this as Context))
            }
        }

        // Any orientation other than portrait and 9 counts as landscape.
        isLandscape = newConfig.orientation != Configuration.ORIENTATION_PORTRAIT && newConfig.orientation != 9
        handleScreenSizeChanged(false, newConfig.screenHeightDp)
        // isNewConfig stays true for 500 ms after a configuration change.
        isNewConfig = true
        Handler().postDelayed({
            isNewConfig = false
        }, 500)

        if (slidingQRScannerLayout?.qrScannerDialog != null) {
            setDragView()
            slidingQRScannerLayout?.qrScannerDialog?.configureDialogStyle()

            // An expanded scanner restarts its camera with the last code type and formats, so
            // scanning resumes after the change. Otherwise the camera stops and the scanner is
            // made fully transparent.
            if (slidingQRScannerLayout?.panelState === SlidingUpPanelLayout.PanelState.EXPANDED) {
                val codeType = slidingQRScannerLayout?.qrScannerDialog?.lastCodeType
                val formats = slidingQRScannerLayout?.qrScannerDialog?.lastCodeFormats
                slidingQRScannerLayout?.qrScannerDialog?.stopCamera(false)
                slidingQRScannerLayout?.qrScannerDialog?.startCamera(false, false, codeType, formats)
                slidingQRScannerLayout?.qrScannerDialog?.setMainAlpha(1f)
            } else {
                slidingQRScannerLayout?.qrScannerDialog?.stopCamera()
                slidingQRScannerLayout?.qrScannerDialog?.setMainAlpha(0f)
            }
        }

        if (SlitteApp.isChaynsApp()) {
            setBottomNavigationItemsV2()
            hideMoreTabsView()
        }
        TransparencyBarcodeScannerDialog.getInstance().restartCameraPreviewIfNecessary(false)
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

    var showLocationOutAnimation = false
    private var chaynsSiteViewCreated = false
    companion object {
        @JvmField
        val TAG = SlitteActivity::class.java.simpleName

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
        //tapp list shared preference file
        var BOTTOM_TAPPS: String
        var BOTTOM_TAPPS_LIST: String
        var BOTTOM_TAPPS_STYLE: String
        var BOTTOM_SELECTED_TAPP: String

        /**
         * Companion fields are shared by every instance of this activity in the process, so they
         * outlive a single create/destroy cycle.
         */
		// True if the previous instance should be finished when onCreate() is invoked again
        private var shouldFinishOnNextDuplicateCreate = false

        @JvmStatic
        var chaynsCodesWebView: ChaynsCodesWebView? = null
        // instance reference of current Activity
        /**
         * This static field keeps a reference to an activity beyond its lifecycle. The lint
         * annotation only silences the warning.
         * Used by the low-memory restart path in onResume.
         * Kotlin reads it as SlitteActivity.instance or SlitteActivity.getInstance(), Java as
         * SlitteActivity.getInstance().
         */
        @SuppressLint("StaticFieldLeak")
        @get:JvmName("getInstanceValue")
        var instance: SlitteActivity? = null
            private set

        @JvmStatic
        fun getInstance(): SlitteActivity? = instance


        @JvmField
        public var UIHandler:Handler? = null

        /**
         * Companion state is shared by every instance of this activity.
         */
        @get:JvmName("getFirstTappIdValue")
        @set:JvmName("setFirstTappIdValue")
        var firstTappId: Int = 0

        @JvmStatic
        fun getFirstTappId(): Int = firstTappId

        /**
         * Intent that starts this activity from any context. With restart, the running task is
         * cleared so the activity starts anew; a tabId > 0 is selected on resume
         * (PREF_LAST_SELECTED_TAPP).
         */
        @JvmStatic
        fun createStartIntent(context: Context, restart: Boolean, tabId: Int?): Intent {
            val intent = Intent(context, SlitteActivity::class.java)
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            if (restart) {
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK)
            }
            if (tabId != null && tabId > 0) {
                intent.putExtra("PREF_LAST_SELECTED_TAPP", tabId)
            }
            return intent
        }
        const val BUNDLE_INSTANCE_STATE_USERMODE = "BUNDLE_INSTANCE_STATE_USERMODE"
        private const val WRITE_STORAGE_REQUEST_CODE = 1001
        private const val SCREEN_RECORDING_REQUEST_CODE = 1003
        @JvmStatic
        val isFirstTabSelected : Boolean
        get() = TabManager.getINSTANCE().currentTappId.equals(firstTappId)

        @JvmStatic
        fun finishOnNextDuplicateCreate() {
            this.shouldFinishOnNextDuplicateCreate = true
        }

        @JvmStatic
        fun runOnUI(runnable: Runnable) {
            if (UIHandler == null) {
                UIHandler = Handler(Looper.getMainLooper())
            }
            UIHandler?.post(runnable)
        }

        init {
            firstTappId  = SlitteApp.getAppContext()!!.resources.getInteger(R.integer.firstTappId)
            BOTTOM_TAPPS  = TAG + "bottomtappids"
            BOTTOM_TAPPS_LIST  = TAG + "bottomtappidslist"
            BOTTOM_TAPPS_STYLE  = TAG + "bottomtappidsstyle"
            BOTTOM_SELECTED_TAPP  = TAG + "selectedtappid"
        }
    }

    /*
        Binding variables that enables binding of the Bubble service
     */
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
    private var pageListenerTypes: ArrayList<Int?>? = null
    var isScreenSmall = false
    private var userMode = Globals.eUserModes.User
    /**
     * JvmField exposes this as a plain field to Java callers, with no getter or setter.
     */
    @JvmField
    var isShowSlidingQRScanner: Boolean = false
    private var isInitAnimFinished = false
    private var qrScannerBounceInterval: Long = 0
    /** @suppress */
    private var defaultIconStyle: SetBottomTappsCall.IconStyle? = SetBottomTappsCall.IconStyle.SOLID

    var locationColorMode = ColorManager.MODE.LIGHT
    private var mNotSitesViewTappId = -1



    private var previousTabId = 0


    private val rightLabelPadding = 10
    private val leftLabelPadding = 10

    var preLoadPagesStatus = HashMap<Int, Boolean>()
    /**
     * Weak references so this list does not keep fragments alive; entries whose fragment was
     * collected are skipped in onDestroy.
     */
    /**
     * Weak references let the fragments be collected. get() may return null for any entry and must
     * be checked.
     */
    private val fragList: MutableList<WeakReference<NewURLFragment>> = ArrayList()
    private var qrScannerTapps = ArrayList<Int>()


    @JvmField
    var preLoadPageCheck: ArrayList<Int> = ArrayList<Int>()
    private var lastTappParams: String? = null

    var currentSiteId: String? = null
    var bottomTabs: ArrayList<Tab>? = null
    var currentBottomTabs: ArrayList<Tab>? = null
    private var alAllTabs: ArrayList<TabGroup>? = null
    private var chaynsSiteViewInAnimation: Animation? = null
    var lastTapps: ArrayList<Int>? = null

    var chaynsSiteColorMode: ColorManager.MODE? = null
    private var createChaynsSiteOnNextResumeBundle: Bundle? = null


    var intentTabId : Int? = null

    var moreBottomTabs : MoreBottomTabs? = null



    var activityPaused = false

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
    var outStandingTappSelectEvent: OnSelectTapEvent? = null

    private val tappsStylePref: SetBottomTappsCall.IconStyle?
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

	override fun onCreate(savedInstanceState: Bundle?) {
		// Finish the earlier instance before this one overwrites the shared reference further
		// down. The flag is then cleared whether or not it was set, so it affects one create only.
		if (shouldFinishOnNextDuplicateCreate) {
			instance?.finish()
		}
		shouldFinishOnNextDuplicateCreate = false

		val windowManager  = getSystemService(Context.WINDOW_SERVICE) as? WindowManager
		if (windowManager != null) {
			// Computed before super.onCreate. ROTATION_90 and ROTATION_270 count as landscape,
			// while 0 and 180 count as portrait.
			isLandscape = (windowManager.defaultDisplay.rotation != Surface.ROTATION_0
					&& windowManager.defaultDisplay.rotation != Surface.ROTATION_180) // landscape
		}
		// Getting the instance starts the LoggingManager before super.onCreate and the rest of the
		// setup run.
		LoggingManager.getINSTANCE() //Start LoggingManager
		SlitteApp.setAppFromBackground(false)
		super.onCreate(savedInstanceState)
		timeOnCreate = System.currentTimeMillis()

		// One 5 s timer with empty 1 s ticks. When it ends, the logo is hidden if the first image
		// has been shown, and otherwise only the activity rotation is applied.
		object: CountDownTimer(5000, 1000) {
			override fun onTick(millisUntilFinished: Long) {
			}

			override fun onFinish() {
				if(isFirstImageShown) {
					hideChaynsLogo()
				} else {
					SlitteApp.setActivityRotation(this@SlitteActivity)
				}
			}
		}.start()
		navigationManager = BaseNavigationManager.getINSTANCE()
		smartClientTappUrl = Preferences.getPreference(SlitteApp.getAppContext(), "PREF_DISPLAY_URL", "https://display.example/smart-client")
		processIntentAsync = true
		// From here on the companion's instance points at this activity; the earlier instance was
		// finished above if the flag asked for it.
		instance = this

		if(smartClientTappUrl != null && !smartClientTappUrl!!.endsWith("/")) {
			smartClientTappUrl += "/"
		}

		setActivityResultInterface(this)
		setCookies()
		initGravitySensor(this)
		if(Preferences.getPreference(SlitteApp.getAppContext(), "PREF_ENABLE_AUTO_SCANN", true)) {
			registerGravitySensor(this)
		}
		rotationObserver = registerRotationSensor(this)
		Preferences.setPreference(SlitteApp.getAppContext(), "PREFERENCES_FIRST_START_TOKEN_REFRESH", true)
		val intentUrl: String
		alAllTabs = TabManager.getINSTANCE().tabGroups
		lastTapps = ArrayList()
		if (SlitteApp.isChaynsApp) {
			val loginManager = LoginManager.getInstance()
			if (loginManager != null && loginManager.isLoggedIn) {
				val startLoginActivity = StartLoginActivity.instance
				startLoginActivity?.finish()
			}
			setContentView(R.layout.activity_main_chayns)
		} else {
			setContentView(R.layout.activity_main_normal)
		}
		if (SlitteApp.isChaynsApp) {
			val logoIcon = findViewById<ImageView>(R.id.tempIconCenter)
			if(ivChaynsLogoBackground == null) {
				ivChaynsLogoBackground = findViewById(R.id.ivChaynsLogoBackground)
			}

			val params = logoIcon?.layoutParams as? CoordinatorLayout.LayoutParams
			val backgroundParams = ivChaynsLogoBackground?.layoutParams as? CoordinatorLayout.LayoutParams
			// The same top offset, navigation bar height plus offset, goes to both the logo and
			// its background so the two stay stacked.
			val top = SlitteApp.getNavigationBarHeight() + SlitteApp.getNavigationBarOffset(this)
			params?.setMargins(params.leftMargin, top, params.rightMargin, params.bottomMargin)
			if (params != null) logoIcon?.layoutParams = params
			backgroundParams?.setMargins(backgroundParams.leftMargin, top, backgroundParams.rightMargin, backgroundParams.bottomMargin)
			if (backgroundParams != null) ivChaynsLogoBackground?.layoutParams = backgroundParams
			logoIcon?.visibility = View.VISIBLE
			if(ivChaynsLogoBackground == null) {
				ivChaynsLogoBackground = findViewById(R.id.ivChaynsLogoBackground)
			}
			val callingIntent = intent

			// With the CENTER_LOGO extra the logo appears at full opacity at once; otherwise it
			// fades in over 500 ms.
			if(callingIntent != null && callingIntent.hasExtra("CENTER_LOGO")) {
				ivChaynsLogoBackground?.alpha = 1f
				logoIcon?.alpha = 1f

			} else {
				ivChaynsLogoBackground?.animate()?.alpha(1f)?.setDuration(500)
				logoIcon?.animate()?.alpha(1f)?.setDuration(500)
			}
		}
		// UIHandler is bound to the main looper explicitly, while loadingHandler takes the calling
		// thread's looper, which is also the main thread inside onCreate.
		UIHandler = Handler(Looper.getMainLooper())
		loadingHandler = Handler()
		inflater = LayoutInflater.from(this)
		// Init navigationManager;
		navigationManager?.init(this, R.id.rlFragmentContainer, this)
		// Set snack bar containing view

		vSnackbarContainer = findViewById(R.id.vSnackbarContainer)
		// Find bottom navigation view inflated from activity
		rlBottomNavigationView = findViewById(R.id.rlBottomNavigationView)
		// Find fragment container from main activity layout

		rlFragmentContainer = findViewById(R.id.rlFragmentContainer)
		ivChaynsLogo = findViewById(R.id.chayns_logo)

		drawerBackground = findViewById(R.id.drawer_background)
		drawerLayout = findViewById(R.id.drawer_layout)
		tabsListView = findViewById(R.id.tabs_listview)
		rlMainContent = findViewById(R.id.rlMainContent)
		rlChaynsContent = findViewById(R.id.rlChaynsContent)
		rlMenuContent = findViewById(R.id.rlMenuContent)
		llDrawView = findViewById(R.id.dragView)
		vTouchDrag = findViewById(R.id.vTouchDrag)
		mMapCover = findViewById(R.id.mapCover)
		fakeHandleContainer = findViewById(R.id.fake_handle_container)
		fakeHandle = findViewById(R.id.fake_handle)
		topQRContent = findViewById(R.id.qrscanner_content)

		rlTempBackground = findViewById(R.id.backgroundContainer)
		slidingQRScannerLayout = findViewById(R.id.sliding_layout)
		pbChaynsWebview = findViewById(R.id.pbChaynsWebview)
		ivChaynsLogo = findViewById(R.id.chayns_logo)
		pbSlitteActivity = findViewById(R.id.pbSlitteActivity)
		profileImage = findViewById(R.id.profileImage)
		rlWaitCursor = findViewById(R.id.rlWaitCursor)
		if (SlitteApp.isChaynsApp) {
			chaynsCodesWebView = findViewById(R.id.wvChaynsCodes)
			profileImageContainer = findViewById(R.id.profileImageContainer)
			tvHeaderContainer = findViewById(R.id.tvHeaderContainer)
			rlHeaderErrorContainer = findViewById(R.id.headerContentError)
		}
		keyboardHeightProvider = KeyboardHeightProvider(this)

		val rlRoot: FitsSystemWindowLayout? = findViewById(R.id.rlRoot)
		// Start the keyboard height provider through the root view's queue, so it runs once that
		// view is attached rather than during onCreate.
		rlRoot?.post { keyboardHeightProvider?.start() }
		loadWaitCursor(this, pbSlitteActivity)
		// facebookConnect 0 logs out and 2 logs in; any other value leaves the login state
		// unchanged.
		if (SettingsManager.getINSTANCE().facebookConnect == 0) {
			LoginManager.getInstance()?.logout(false)
		} else if (SettingsManager.getINSTANCE().facebookConnect == 2) {
			LoginManager.getInstance()?.login(this, true)
		}
		// Register for the particular broadcast based on ConnectivityManager
		networkChangeBroadCast = NetworkStateChangedBroadcastReceiver()
		registerReceiver(networkChangeBroadCast, IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION))
		// version check
		versionCheck()
		if (savedInstanceState != null) {
			// getInt returns 0 when the key is absent, which maps to the first enum entry. A
			// stored value must be a valid ordinal, or values()[pos] throws.
			val pos = savedInstanceState.getInt("BUNDLE_INSTANCE_STATE_USERMODE")
			userMode = Globals.eUserModes.values()[pos]
		}
		// Only Admin triggers a mode toggle here; other non-User modes need no action at create
		// time.
		if (userMode != Globals.eUserModes.User) {
			if (userMode == Globals.eUserModes.Admin) {
				toggleAdminMode()
			}
		}
		if (SlitteApp.isChaynsApp) {
			drawerLayout?.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED)
		}
		if (SlitteApp.isChaynsApp) {
			val enabledAirdentify = Preferences.getPreference(SlitteApp.getAppContext(), "PREF_ENABLE_AIRDENTIFY", -1)
			// -1 means the preference was never stored, so a default range of 100 is applied with
			// an empty callback.
			if(enabledAirdentify == -1) {
				AirdentifyManager.setAirdentifyRange(100) { }
			}
			try {
				screenBlinkManager = ScreenBlinkManager(this)
			} catch (e: Exception) {
				Log.e(TAG, e, "failed to init screenBlinkManager")
			}
			// Relies on LoginManager.getInstance() being non-null in the chayns app; a null here
			// throws.
			if (LoginManager.getInstance()!!.isLoggedIn && LoginManager.getInstance()!!.webToken != null) {
				val dataServiceIntent = Intent(SlitteApp.getAppContext(), SlitteDataService::class.java)
				dataServiceIntent.putExtra("GET_MYCHAYNS_PUSH", 1)
				try {
					SlitteApp.getAppContext()?.startService(dataServiceIntent)
				} catch (e: Exception) {
					e.printStackTrace()
				}
			}
			// getDimensionPixelSize returns pixels, not dp, so the bitmap is a square of that many
			// pixels.
			val sideMenuHeaderIconSizeDP =  resources.getDimensionPixelSize(R.dimen.menu_header_user_height_normal)
			centerIconDrawable = Bitmap.createBitmap(sideMenuHeaderIconSizeDP, sideMenuHeaderIconSizeDP, Bitmap.Config.ARGB_8888)
		} else {
			setContainerBackground()
			rlFragmentContainer?.setBackgroundColor(ColorManager.getINSTANCE().tappBackground)
		}
		// Set before loadTabs(true) so that tab loading sees this as the first start.
		SlitteActivity.isFirstStart = true
		loadTabs(true)
		setupBottomNavigationView()
		if(SlitteApp.isChaynsApp) {
			if (LoginManager.getInstance() != null && LoginManager.getInstance()!!.isLoggedIn) {
				setBottomNavigationItemsV2()
			}
		}
		updateFooter()
		tabsListView?.overScrollMode = View.OVER_SCROLL_NEVER
		tabsListView?.selector = ColorDrawable(Color.parseColor("#555555"))
		TaskExecutor.executeAsynchronous { }
		BeaconHandler.getInstance().start(this)
		rlMenuContent?.setBackgroundColor(ColorManager.getINSTANCE().tappBackground)
		if (!SlitteApp.isChaynsApp) {
			rlMainContent?.setBackgroundColor(ColorManager.getINSTANCE().tappBackground)
		}

		if(SlitteApp.isChaynsApp) {
			setUserProfileImage()
		}

		// Status bar color is applied only on API 23 and above.
		if(Build.VERSION.SDK_INT >= 23) {
			SlitteApp.setStatusBarColor(this, SlitteApp.chaynsAppStatusbarColor)
		}
		// Consume every touch on the drag view so touches do not pass through to the views beneath
		// it.
		llDrawView?.setOnTouchListener { _, _ -> true }
		rlBottomNavigationViewContainer = findViewById(R.id.rlBottomNavigationViewContainer)
		if (SlitteApp.isChaynsApp) {
			// set the height of the bottom navigation bar to 55.5dp
			try {
				val layoutParams = rlBottomNavigationViewContainer?.layoutParams
				if (layoutParams != null) {
					val scale = Resources.getSystem().displayMetrics.density
					// 55.5 dp is converted with the system display density and truncated, e.g.
					// density 2.0 gives 111 px and density 3.0 gives 166 px.
					layoutParams.height = (55.5 * scale).toInt()
				}
				if (layoutParams != null) {
					rlBottomNavigationViewContainer?.layoutParams = layoutParams
				}
			} catch (e: Exception) {
				e.printStackTrace()
			}
		}
		var action: String? = ""
		action = if (intent != null && intent.action != null) intent.action else ""
		// Only the authority of the intent data is used; it is "" when there is no intent, data or
		// authority.
		intentUrl = if (intent != null && intent.data != null && intent.data!!.getAuthority() != null) intent.data!!.getAuthority()!! else ""
		var selectLocationIntent = false
		if (!TextUtils.isEmpty(intentUrl) && intentUrl.equals("selectlocation", ignoreCase = true)) {
			selectLocationIntent = true
		}
		// Because && binds tighter than ||, the isEmpty check guards only the protocol-action
		// comparison. The main layout animation is skipped for the protocol action, the
		// splash-notification action or a "selectlocation" authority, and runs for everything
		// else.
		if (!TextUtils.isEmpty(action) && action == "INTENT_ACTION_CHAYNS_PROTOCOL" || action == "com.Renrivo.android.slitte.SPLASH_INTENT_NOTIFICATION" || selectLocationIntent) {
		} else {
			animateMainLayout()
		}
		setDragView()
		llDrawView?.alpha = 1f
		setupSlidingQrScannerLayout()
		initMapCover()
		// Scanner options: rear camera (front camera false) and geolocation enabled.
		val callingIntent = Bundle()
		callingIntent.putBoolean("INTENT_EXTRA_FRONT_CAMERA", false)
		callingIntent.putBoolean("INTENT_EXTRA_GEOLOCATION", true)
		registerSlidingQRScanner(callingIntent)
		setupChaynsSiteAnimations()
		checkReloadTapp()
		getTappPreload()
		Preferences.setPreference(SlitteApp.getAppContext(), "PREF_ENABLE_BUBBLE_SCANN", false)
		if (SlitteApp.isChaynsApp) {
			Handler().postDelayed(SmartClientStatusRunnable, 3000)
			if(LoginManager.getInstance()?.isSmartClientActive != LoginManager.SmartClientStatus.NO_SERVER) {
				LoginManager.getInstance()?.updateSmartClientBadges()
			}

			// The review dialog is requested 5 s after create, and only in the chayns app.
			Handler().postDelayed({
				AppReviewManager.getInstance(applicationContext).requestReviewDialog(
						this@SlitteActivity,
						false
				) { }
			}, 5000)
		} else {
			initLocationApp()
		}
	}

    override fun onRestart() {
        Log.v(TAG, "onRestart")
        super.onRestart()
        try {
            // onResume registers again, so this can run twice before a pause. Exceptions are
            // logged and swallowed.
            EventBus.getInstance().register(this)
        } catch (e: Exception) {
            e.printStackTrace()
            Log.e(TAG, "onRestart", LogData().add("ex_message", e.message))
        }
        if (navigationManager != null) {
            navigationManager!!.onRestart()
        }
        // Runs once per reload request because both flags are reset here. The web token is renewed
        // only if the splash screen has not already fetched the data.
        if (SlitteApp.isReloadOnForeGround) {
            if (!SlitteApp.isSplashscreenGetSlitteData()) {
                LoginManager.getInstance()!!.renewWebToken()
            }
            SlitteApp.setIsSplashscreenGetSlitteData(false)
            SlitteApp.isReloadOnForeGround = false
        }
    }

    override fun onStart() {
        Log.v(TAG, "onStart")
        super.onStart()
        Log.flush()
        AirdentifyManager.requestAirdentifyStatus(Callback { })
        LoginManager.getInstance()!!.registerTracker()
    }

    override fun onResume() {
        // Applies the thread slide-back animation before super.onResume(). This happens only when
        // the launching intent carries RESUME_FROM_THREADS.
        if (intent != null && intent.getBooleanExtra("RESUME_FROM_THREADS", false)) {
            overridePendingTransition(R.anim.thread_slide_in_from_left, R.anim.thread_slide_out_to_right)
        }
        Log.v(TAG, "onResume")
        // True when the app came to the foreground less than 500 ms ago. It is read before
        // super.onResume() and later decides whether beacon collection starts.
        val resumedRecently = !StaticMethods.isTimeout(SlitteApp.lastTimeAppForegrounded, 500)
        super.onResume()
        ensureLogin()
        keyboardHeightProvider.setKeyboardHeightObserver(this)
        isResumed = true

        setStatusBarColor()
        if (moreBottomTabs != null) {
            moreBottomTabs!!.onResume()
        }
        if (SlitteApp.isChaynsApp) {
            // the scanner's camera, stopped in onPause, runs again
            slidingQRScannerLayout?.onResume()
            initErrorHeader()
            // An empty fragment list while allFragments still holds entries is treated as a return
            // after low-memory suspension. The whole task is then relaunched from the launcher
            // intent.
            if (navigationManager != null && navigationManager!!.fragmentsList.size == 0 && !navigationManager!!.allFragments!!.isEmpty()) {
                try {
                    val mStartActivity = instance!!.packageManager.getLaunchIntentForPackage(instance!!.packageName)
                    if (mStartActivity != null) {
                        instance!!.startActivity(Intent.makeRestartActivityTask(mStartActivity.component))
                        // exit(0) does not return, so none of the remaining onResume steps run in
                        // this case. If no launch intent is found, onResume simply continues.
                        Runtime.getRuntime().exit(0)
                    }
                } catch (ex: Exception) {
                    Log.w(TAG, "Failed to restart the app after low memory suspension")
                }
            }
            // Before Android M overlays need no runtime grant. From M onward, a revoked overlay
            // permission stops the bubble service.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (!Settings.canDrawOverlays(this)) {
                    stopQrHeadService()
                }
            }
            if (mQrServiceBounded && qrBubbleService != null) {
                qrBubbleService!!.hideShowQrBubble(false)
            }
            // In PERMANENT mode the scanner dialog restarts its camera and dash animation on every
            // resume.
            if (slidingQRScannerLayout != null && slidingQRScannerLayout!!.qrScannerDialog?.scannerMode == QRScannerSlidingDialog.ScannerMode.PERMANENT) {
                slidingQRScannerLayout!!.qrScannerDialog?.startCamera(false, false)
                slidingQRScannerLayout!!.qrScannerDialog?.startDashAnimation()
            }
        }
        try {
            if (SlitteApp.appContext != null)
                SlitteApp.appContext!!.startService(SlitteDataService.DataIntentFactory.createDataRequestIntent(Globals.eDataTypes.Tabs))
        } catch (exception: Exception) {
            exception.printStackTrace()
        }
        loadTabs(true)
        if (SlitteApp.isChaynsApp) {
            if (LoginManager.getInstance()!!.amazonRequestContext != null) {
                LoginManager.getInstance()!!.amazonRequestContext!!.onResume()
            }
            // The bottom navigation reflects the current tapp only when the location view is not
            // shown or is sticky; otherwise the selection is cleared. Tapp id 0 maps to index 0.
            if (customBottomNavigationView != null && (navigationManager == null || !navigationManager!!.isShowLocation || navigationManager != null && navigationManager!!.chaynsLocationFragment != null && navigationManager!!.chaynsLocationFragment!!.isStickyLocation)) {
                val tappId = TabManager.getINSTANCE().currentTappId
                if (tappId == 0) {
                    customBottomNavigationView!!.setSelectionIndex(0)
                } else {
                    customBottomNavigationView!!.selectTapp(tappId)
                    if (moreBottomTabs != null && moreBottomTabs!!.visibility == View.VISIBLE) {
                        moreBottomTabs!!.hide()
                    }
                }
            } else if (customBottomNavigationView != null) {
                customBottomNavigationView!!.clearSelection()
            }
            if (bleServerCallback != null) {
                // Restarts the BLE server with the callback kept from the previous session.
                bleServer(true, bleServerCallback!!)
            }
        }
        if (GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(this) == ConnectionResult.SUCCESS) {
            if (SlitteApp.googleApiClient != null) {
                SlitteApp.googleApiClient!!.connect()
            }
        }
        try {
            val notificationManager = getSystemService(NOTIFICATION_SERVICE) as? NotificationManager
            notificationManager?.cancel(6515)
        } catch (e: Exception) {
            e.printStackTrace()
            Log.e(TAG, e, "onResume ex 1")
        }
        try {
            // Also registered in onRestart. A failure here is logged and does not stop the rest of
            // onResume.
            EventBus.getInstance().register(this)
        } catch (e: Exception) {
            e.printStackTrace()
            Log.e(TAG, e, "onResume ex 2")
        }
        // Unlike the main bus, this registration is not wrapped in a try block.
        EventBus.getNotificationInstance().register(this)
        activityPaused = false
        try {
            if (SlitteApp.isInUACGroup(1) || SlitteApp.isDebug) {
                // Only users in UAC group 1 or debug builds get WebView debugging. There it
                // defaults to on unless the preference is false.
                WebView.setWebContentsDebuggingEnabled(Preferences.getPreference(SlitteApp.appContext, "PREF_WEBVIEW_DEBUGGING", true))
            }
        } catch (e: Exception) {
            e.printStackTrace()
            Log.e(TAG, "onResume ex 3", LogData().add("ex_message", e.message))
        }
        // This local may be replaced by a new Intent that is not attached to the activity.
        // getIntent() is still used wherever the activity's own intent has to change.
        var intent = intent
        var action = if (intent != null) intent.action else null
        if (intent != null && intent.hasExtra("PREF_LAST_SELECTED_TAPP")) {
            val lastTapped = intent.getIntExtra("PREF_LAST_SELECTED_TAPP", 0)
            // Remove the extra so the tapp isn't selected again on the next resume
            getIntent().removeExtra("PREF_LAST_SELECTED_TAPP")
            onSelectTabEvent(OnSelectTapEvent(lastTapped, null, OnSelectTapEvent.TapEventType.TAPPID, false))
        } else if (lastTapps == null || lastTapps!!.size < 1) {
            if (SlitteApp.isChaynsApp) {
                onSelectTabEvent(OnSelectTapEvent(firstTappId, null, OnSelectTapEvent.TapEventType.FIRSTTAPP, false))
            }
        }
        // At most one stored link is used per resume, in this priority: dynamic link, then CC
        // link, then the stadtquiz link. Each finally block clears all three, so lower-priority
        // links are discarded and a link that fails to parse is never retried.
        if (SlitteApp.isChaynsApp && LoginManager.getInstance()!!.isLoggedIn) {
            val dynamicLinkUrl = Preferences.getPreference(SlitteApp.appContext, "PREF_DYNAMIC_LINK_PARAM", null as String?)
            if (dynamicLinkUrl != null) {
                try {
                    val uri = Uri.parse(Preferences.getPreference(SlitteApp.appContext, "PREF_DYNAMIC_LINK_PARAM", ""))
                    // A link can arrive with no launching intent, so an empty one is created just
                    // to carry the URI into handleOnResumeAction.
                    if (intent == null) {
                        intent = Intent()
                    }
                    if (uri != null) {
                        intent.data = uri
                        action = "INTENT_ACTION_DYNAMIC_LINK_PROTOCOL"
                    }
                } catch (ex: Exception) {
                    ex.printStackTrace()
                } finally {
                    Preferences.setPreference(SlitteApp.appContext, "PREF_DYNAMIC_LINK_PARAM", null)
                    Preferences.setPreference(SlitteApp.appContext, "PREF_CC_LINK_PARAM", null)
                    Preferences.setPreference(SlitteApp.appContext, "PREF_STADTQUIZ_LINK_PARAM", null)
                }
            } else {
                val ccLinkUrl = Preferences.getPreference(SlitteApp.appContext, "PREF_CC_LINK_PARAM", null as String?)
                if (ccLinkUrl != null) {
                    try {
                        val uri = Uri.parse(Preferences.getPreference(SlitteApp.appContext, "PREF_CC_LINK_PARAM", ""))
                        if (intent == null) {
                            intent = Intent()
                        }
                        if (uri != null) {
                            intent.data = uri
                            action = "INTENT_ACTION_CHAYNS_PROTOCOL"
                        }
                    } catch (ex: Exception) {
                        ex.printStackTrace()
                    } finally {
                        Preferences.setPreference(SlitteApp.appContext, "PREF_CC_LINK_PARAM", null)
                        Preferences.setPreference(SlitteApp.appContext, "PREF_DYNAMIC_LINK_PARAM", null)
                        Preferences.setPreference(SlitteApp.appContext, "PREF_STADTQUIZ_LINK_PARAM", null)
                    }
                } else {
                    val stadtQuizLinkUrl = Preferences.getPreference(SlitteApp.appContext, "PREF_STADTQUIZ_LINK_PARAM", null as String?)
                    if (stadtQuizLinkUrl != null) {
                        try {
                            val uri = Uri.parse(Preferences.getPreference(SlitteApp.appContext, "PREF_STADTQUIZ_LINK_PARAM", ""))
                            if (intent == null) {
                                intent = Intent()
                            }
                            if (uri != null) {
                                intent.data = uri
                                action = "INTENT_ACTION_CHAYNS_PROTOCOL"
                            }
                        } catch (ex: Exception) {
                            ex.printStackTrace()
                        } finally {
                            Preferences.setPreference(SlitteApp.appContext, "PREF_CC_LINK_PARAM", null)
                            Preferences.setPreference(SlitteApp.appContext, "PREF_DYNAMIC_LINK_PARAM", null)
                            Preferences.setPreference(SlitteApp.appContext, "PREF_STADTQUIZ_LINK_PARAM", null)
                        }
                    }
                }
            }
            var tappAction: String? = null
            if (intent?.data != null) {
                tappAction = intent.data!!.getQueryParameter("tappAction")
            }
            // The sliding scanner stays open only when the app is not coming from background and
            // the link's tappAction is scan_qr (case-insensitive). Any other value, or none,
            // closes it.
            if (!SlitteApp.isAppFromBackground()) {
                // Close the quick scanner if it is opened already
                if (tappAction == null) {
                    closeSlidingQRScanner()
                } else if (!tappAction.equals("scan_qr", ignoreCase = true)) {
                    closeSlidingQRScanner()
                }
            }
        }
        handleOnResumeAction(intent, action)
        handleKeyboardOpened()
        if (!SlitteApp.isChaynsApp && createChaynsSiteOnNextResumeBundle != null) {
            handleLocationFragment(createChaynsSiteOnNextResumeBundle!!)
        }
        try {
            // Beacons are collected on the first resume or within the 500 ms window after
            // foregrounding.
            if (isFirstOnResume || resumedRecently) {
                startCollectingBeacons()
            }
        } catch (ex: Exception) {
            Log.w(TAG, ex, "error in startCollectingBeacons()")
        }
        if (SlitteApp.isChaynsApp) {
            Thread(OnResumeRunnable).start()
        }
        // Resume the stashed QR scanner preview
        if (SlitteApp.isChaynsApp) {
            // In the chayns app the stashed preview resumes only when the first tapp is current
            // and its site view is visible. Otherwise it always resumes.
            if (TabManager.getINSTANCE().currentTappId == firstTappId && isChaynsSiteViewVisible) {
                TransparencyBarcodeScannerDialog.getInstance().restartStashedPreview()
            }
        } else {
            TransparencyBarcodeScannerDialog.getInstance().restartStashedPreview()
        }
        // Auto-scan on gravity is on unless the preference disables it.
        if (SlitteApp.isChaynsApp && Preferences.getPreference(SlitteApp.appContext, "PREF_ENABLE_AUTO_SCANN", true)) {
            registerGravitySensor(this)
        }
        // Cleared last so every earlier check in this resume still sees the first-resume state.
        isFirstOnResume = false
    }

    override fun onPostResume() {
        super.onPostResume()
        // A tapp selection that could not be applied earlier is replayed once the activity is
        // fully resumed.
        if (outStandingTappSelectEvent != null) {
            onSelectTabEvent(outStandingTappSelectEvent!!)
        }
        if (tappsChanged) {
            // The tabs refresh is delayed by 500 ms. The flag is reset even when no handler
            // exists, so in that case the refresh does not happen.
            if (UIHandler != null) {
                UIHandler!!.postDelayed(object : Runnable {
                    override fun run() {
                        onTabsChangedEvent(null)
                    }
                }, 500)
            }
            tappsChanged = false
        }
        val appModeSettings = SlitteApp.appModeSettings
        // Kiosk mode needs a positive tapp id and the enabled flag. The tapp's header and loaded
        // flags are reset before it is handed to KioskTappActivity.
        if (appModeSettings.tappId > 0 && appModeSettings.isEnabled) {
            val tapp = TabManager.getINSTANCE().getTapp(appModeSettings.tappId)
            if (tapp != null) {
                val kioskIntent = Intent(this, KioskTappActivity::class.java)
                tapp.isInjectHeader = false
                tapp.urlLoaded = false
                kioskIntent.putExtra("INTENT_EXTRA_TAPP", tapp)
                startActivity(kioskIntent)
            }
        }
    }

    override fun onPause() {
        Log.v(TAG, "onPause")

        isResumed = false

        // Detach the observer so keyboard-height callbacks stop while the activity is not in the
        // foreground.
        keyboardHeightProvider.setKeyboardHeightObserver(null)

        if (this.showNoSitesView) {
            this.setShowNoSitesView(true, false)
        }

        // hide the soft keyboard when leaving while in multi-window mode
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && isInMultiWindowMode) {
            // Records that the activity was left in multi-window mode.
            wasMultiWindow = true

            val view: View = window.decorView.findViewById(android.R.id.content)
            val inputMethodManager: InputMethodManager? = view.context.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager
            inputMethodManager?.hideSoftInputFromWindow(view.windowToken, 0)
        }

        super.onPause()

        // Unregister failures are only printed so the remaining pause steps still run.
        try {
            EventBus.getNotificationInstance().unregister(this)
        } catch (e: Exception) {
            e.printStackTrace()
        }

        this.activityPaused = true

        SlitteApp.setAppFromBackground(true)

        if (SlitteApp.isChaynsApp()) {
            slidingQRScannerLayout?.onPause()
        }

        if (SlitteApp.isChaynsApp() && BeaconLocationManager.isPreferenceSet) {
            BeaconLocationManager.stop()
        }

    }

    override fun onStop() {
        Log.v(TAG, "onStop")

        super.onStop()
        this.isResumed = false
        this.onWentToBackground()

        this.navigationManager?.onStop()

        ShortcutBuilder.createAppFlag()

        StopAppTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)

        SlitteApp.setAppFromBackground(true)

        // The flag is cleared after unbinding so a later onStop does not unbind the same
        // connection again.
        if (this.mBounded) {
            this.unbindService(this.mBleServiceConnection)
            this.mBounded = false
        }

        // Calls bleServer with false and the stored callback whenever a callback is held.
        this.bleServerCallback?.let {
            this.bleServer(false, it)
        }

        // Advertising is restarted only when the service is bound, this is the chayns app, the
        // bluetooth preference is on (default true), and it is not already advertising.
        if (this.bleServiceBounded && SlitteApp.isChaynsApp() && Preferences.getPreference(SlitteApp.getAppContext(), "PREF_ENABLE_BLUETOOTH", true)) {
            val bleManager: BlePersonFinderManager = BlePersonFinderManager.get(this@SlitteActivity)
            if (!bleManager.isAdvertising()) {
                BlePersonFinderManager.get(this@SlitteActivity).startBle()
            }
        }

        // The preview is stopped and stashed only if the camera was running.
        if (TransparencyBarcodeScannerDialog.getInstance().isCameraStarted()) {
            TransparencyBarcodeScannerDialog.getInstance().stopCameraPreview()
            TransparencyBarcodeScannerDialog.getInstance().stashCameraPreview(true)
        }
        // The gravity sensor stays registered while the QR service is bound; onDestroy unregisters
        // it.
        if (SlitteApp.isChaynsApp() && !this.mQrServiceBounded) {
            unregisterGravitySensor(this)
        }

        if (slidingQRScannerLayout?.qrScannerDialog?.isCameraStarted() == true) {
            slidingQRScannerLayout?.qrScannerDialog?.stopCamera()
        }
    }

    override fun onDestroy() {
        Log.v(TAG, "onDestroy")

        keyboardHeightProvider.close()

        isResumed = false
        SlitteApp.setAppFromBackground(false)

        SlitteApp.googleApiClient?.disconnect()

        val notificationManager: NotificationManager? = this.getSystemService(Context.NOTIFICATION_SERVICE) as? NotificationManager
        notificationManager?.cancel(com.Renrivo.android.slitte.manager.NotificationManager.NOTI_WELCOME)

        // Unregister only when an observer was registered.
        if (this.rotationObserver != null) {
            unregisterRotationObserver(this, this.rotationObserver!!)
        }

        // Exceptions from super.onDestroy are printed so the rest of the cleanup still runs.
        try {
            super.onDestroy()
        } catch (e: Exception) {
            e.printStackTrace()
        }

        try {
            for (fragWeekRef in this.fragList) {
                val frag: NewURLFragment? = fragWeekRef.get()
                if (frag != null) {
                    val webView = frag.getWebView()
                    if (webView != null) {
                        this.clearWebView(webView)
                    }
                }
            }
            // These calls share the try with the web view loop, so an exception in either skips
            // the rest of the block.
            this.navigationManager!!.onDestroy()
            this.navigationManager!!.clearAllFragments()
        } catch (e: Exception) {
            e.printStackTrace()
        }
        val networkChangeBroadCast = this.networkChangeBroadCast
        if (networkChangeBroadCast != null) {
            try {
                unregisterReceiver(networkChangeBroadCast)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        // The event is posted before unregistering, so this activity is still registered when it
        // goes out.
        try {
            EventBus.getInstance().post(OnStopDataTransferEvent())
            EventBus.getInstance().unregister(this)
        } catch (e: Exception) {
            e.printStackTrace()
            Log.v(TAG, "onDestroy", LogData().add("ex_message", e.message))
        }

        if (SlitteApp.isPlayStream()) {
            // The stream is stopped by sending the stop action to the service rather than calling
            // stopService.
            val playIntent = Intent(this@SlitteActivity, AudioStreamService::class.java)
            playIntent.setAction("com.Renrivo.android.slitte.STOP_STREAM")
            startService(playIntent)
            SingletonServiceManager.isAudioStreamService = true
        }

        LoginManager.getInstance()!!.stopTracking()

        // The flag is reset after stopping so the service is not stopped twice.
        if (SingletonServiceManager.autostartBleServerService) {
            val serverServiceIntent: Intent = Intent(SlitteApp.getAppContext(), AutostartBleServerService::class.java)
            SlitteApp.getAppContext()?.stopService(serverServiceIntent)
            SingletonServiceManager.autostartBleServerService = false
        }

        // The QR service is unbound here, not in onStop, so its connection outlives the stopped
        // state.
        if (this.mQrServiceBounded) {
            this.unbindService(this.mQrHeadServiceConnection)
            this.mQrServiceBounded = false
        }

        if (SlitteApp.isChaynsApp()) {
            unregisterGravitySensor(this)
        }
    }

    /**
     * The result goes to the location web view when it exists and the location is shown; otherwise
     * to the current fragment if it is a NewURLFragment. In any other case it is dropped.
     */
    fun sendCommunicationCallback(result: String) {
        var lf: ChaynsLocationWebView? = null
        if (this.navigationManager?.getChaynsLocationFragment() != null) {
            lf = this.navigationManager?.getChaynsLocationFragment()?.webView
        }
        if (lf != null && this.navigationManager?.isShowLocation() == true) {
            lf.closeCommunicationViewFired(result)
        } else {
            val f: Fragment? = this.navigationManager?.getCurrentFragment()
            if (f is NewURLFragment) {
                f.getWebView()?.closeCommunicationViewFired(result)
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        Log.v(TAG, "onActivityResult",
            LogData().add("requestCode", requestCode)
                .add("resultCode", resultCode))

        // result of the screen recording start request
        if (requestCode == 1002) {
            // The callback is one-shot: it is cleared in finally even if onResult throws, so a
            // later 1002 result cannot reach a stale callback.
            if (requestScreenRecordingPermissionCallback != null) {
                try {
                    requestScreenRecordingPermissionCallback?.onResult(resultCode, data)
                } catch (e: Exception) {
                    Log.w(TAG, e, "exception in requestScreenRecordingPermissionCallback")
                } finally {
                    requestScreenRecordingPermissionCallback = null
                }
            }

            // Returning here keeps code 1002 away from super and from every handler below.
            return
        }

        // The base class sees every result except 1002 before the dispatch below runs.
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == ChaynsUIActionFactory.INTERNAL_URL_CLOSE_RESULT && data != null) {
            val result = data.extras?.getString("BUNDLE_RESULT_OBJECT")
            var webView: ChaynsLocationWebView? = null
            if (navigationManager?.chaynsLocationFragment != null)
                webView = navigationManager?.chaynsLocationFragment?.webView
            // The location web view takes precedence while it is shown; otherwise the current
            // fragment gets the result only if it is a NewURLFragment.
            if (webView != null && navigationManager != null && navigationManager!!.isShowLocation) {
                webView.closeInternalFired(result)
            } else navigationManager?.currentFragment.let {
                if (it != null && it is NewURLFragment) {
                    (it as NewURLFragment).webView?.closeInternalFired(result)
                }
            }
        }
        if(isChaynsApp && requestCode == 0xff) {
            ExternalRideManager.get(this).onResultCode(resultCode)
        }
        // Code 4 is the file upload. When no upload is pending, this returns and skips every
        // handler below.
        if (requestCode == 4) {
            if (uploadMessage == null) {
                return
            }
            var result: Uri? = null
            // With no intent data, the pre-set uploadImageUri is delivered instead of data.data.
            if (data == null) {
                result = uploadImageUri
            } else {
                result = data.data
            }
            // Any result other than RESULT_OK delivers null, so the web side always gets one
            // answer.
            result = if (resultCode == Activity.RESULT_OK) result else null
            uploadMessage!!.onReceiveValue(result)
            uploadMessage = null
        } else {
            // Any other request code answers a still-pending upload with null, so the upload
            // callback never stays pending.
            if (uploadMessage != null) {
                uploadMessage!!.onReceiveValue(null)
                uploadMessage = null
            }

            // Beacon scanning restarts only if Bluetooth is actually on after request 15.
            if (requestCode == 15 && isBluetoothOn) {
                BeaconHandler.getInstance().start(this)
            }

            if (requestCode == 16) {
                // The event is posted for every code-16 result; the native callback runs only in
                // the chayns app.
                EventBus.getInstance().post(OnBluetoothEnabledCallback())
                if (isChaynsApp) {
                    BluetoothManager.getInstance().executeNativeBluetoothEnableCallback()
                }
            }

            if (requestCode == CameraActivity.REQUEST_IMAGE_CAPTURE) {
                var webView: ChaynsLocationWebView? = null
                if (navigationManager != null && navigationManager?.chaynsLocationFragment != null) {
                    webView = navigationManager?.chaynsLocationFragment?.webView
                }
                if (webView != null && navigationManager != null && navigationManager!!.isShowLocation) {
                    if (data != null && data.hasExtra(CameraActivity.INTENT_QR_CODE_RESULT)) {
                        val barcodeResult = data.extras?.getString(CameraActivity.INTENT_QR_CODE_RESULT)
                        var geoLocationResult: RequestGeoLocationCall.GeoLocation? = null
                        if (data.hasExtra(QRScannerActivity.INTENT_QR_GEO_RESULT)) {
                            geoLocationResult = data.extras?.getSerializable(QRScannerActivity.INTENT_QR_GEO_RESULT) as RequestGeoLocationCall.GeoLocation?
                        }

                        // If the QR extra is present but its string is null, nothing is fired.
                        // Only a missing QR extra sends (null, null).
                        if (barcodeResult != null) {
                            webView.fireQRCodeResult(barcodeResult, geoLocationResult)
                        }
                    } else {
                        webView.fireQRCodeResult(null, null)
                    }
                } else {
                    navigationManager?.onActivityResult(data)
                }
            }

            if (requestCode == 684) {
                val currentFragment = navigationManager?.currentFragment
                if (resultCode == Activity.RESULT_OK && data != null) {
                    val result = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS)

                    if (currentFragment != null && currentFragment is NewURLFragment) {
                        val webView = currentFragment.webView
                        webView?.fireSpeechToTextCallback(result)
                    }
                } else if (currentFragment != null && currentFragment is NewURLFragment) {
                    val webView = currentFragment.webView
                    webView?.fireSpeechToTextCallback(null)
                }
            }
            if(requestCode == 32000) {
                if (PaymentManager.getINSTANCE().isAvailable()) {
                val currentFragment = navigationManager?.currentFragment
                if (currentFragment != null && currentFragment is NewURLFragment) {
                    val webView = currentFragment.webView
                    val chaynsWebView = webView.chaynsWebView
                    if (chaynsWebView.hasCallback(ChaynsWebViewCallback.SUMUP_PAYMENT)) {
                        // Data is passed through unchanged and may be null.
                        chaynsWebView?.getCallback(ChaynsWebViewCallback.SUMUP_PAYMENT)?.callback(data)
                    }
                }
                }
            }

            if (requestCode == 31245) {
                var chaynsWebView: IChaynsWebView? = null
                var location: ChaynsLocationWebView? = null
                if (navigationManager != null && navigationManager?.chaynsLocationFragment != null) {
                    location = navigationManager?.chaynsLocationFragment?.webView
                }
                if (location != null && navigationManager != null && navigationManager!!.isShowLocation) {
                    chaynsWebView = location.chaynsWebView
                } else {
                    val currentFragment = navigationManager?.currentFragment
                    if (currentFragment is NewURLFragment) {
                        val webView = currentFragment.webView
                        chaynsWebView = webView?.chaynsWebView
                    }
                }

                if (chaynsWebView != null && chaynsWebView.hasCallback(ChaynsWebViewCallback.GOOGLEPAY_PAYMENT_REQUEST)) {
                    // Result codes other than these three leave the Google Pay callback uncalled.
                    when (resultCode) {
                        Activity.RESULT_OK -> {
                            val paymentData = PaymentData.getFromIntent(data!!)
                            chaynsWebView.getCallback(ChaynsWebViewCallback.GOOGLEPAY_PAYMENT_REQUEST).callback(paymentData)
                        }
                        Activity.RESULT_CANCELED -> {
                            chaynsWebView.getCallback(ChaynsWebViewCallback.GOOGLEPAY_PAYMENT_REQUEST).callback(null)
                        }
                        AutoResolveHelper.RESULT_ERROR -> {
                            chaynsWebView.getCallback(ChaynsWebViewCallback.GOOGLEPAY_PAYMENT_REQUEST).callback(null)
                        }
                    }
                }
            }

            if (requestCode == 5) {
                var webView: ChaynsLocationWebView? = null
                if (navigationManager != null && navigationManager?.chaynsLocationFragment != null) {
                    webView = navigationManager?.chaynsLocationFragment?.webView
                }
                // On API 23+ without fine location, the origin is allowed but not retained. When
                // permission is granted or the API is older, it is allowed and retained, but only
                // if the location web view exists.
                if (Build.VERSION.SDK_INT >= 23 && ActivityCompat.checkSelfPermission(this,
                        Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                    geoLocationCallback?.invoke(geoLocationString, true, false)
                } else if (webView != null) {
                    geoLocationCallback?.invoke(geoLocationString, true, true)
                }
            }
            if(requestCode == TobitLoginActivity.GOOGLE_RESULTCODE) {
                val task = GoogleSignIn.getSignedInAccountFromIntent(data)
                handleSignInResult(task)
            }
            // A new TwitterAuthClient is built only to read its request code; the result goes to
            // the client held by LoginManager.
            if(TwitterAuthClient().requestCode == requestCode) {
                val twitterAuthClient = LoginManager.getInstance()!!.twitterAuthClient
                if(twitterAuthClient != null)
                    twitterAuthClient.onActivityResult(requestCode, resultCode, data)
            }
            // Runs for every code that reaches this branch, i.e. all except 4 and 1002.
            handleSelectFileActivityResult(requestCode, resultCode, data)
            // The QR head view is built after a 2084 request once overlays are allowed (that settings screen sets no result).
            if(requestCode == 2084 && (resultCode == Activity.RESULT_OK || Settings.canDrawOverlays(this))) {
                initializeQrHeadView()
            }
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)

        // all() on an empty array is true, so an empty grantResults is reported as granted.
        val isGranted = grantResults.all {
            it == PackageManager.PERMISSION_GRANTED
        }

        // Each permission callback is one-shot and cleared in finally, even when it throws.
        if (requestCode == WRITE_STORAGE_REQUEST_CODE) {
            try {
                writeStoragePermissionCallback?.callback(isGranted)
            } catch (e: Exception) {
                Log.w(TAG, e, "exception in onRequestPermissionsResult")
            } finally {
                writeStoragePermissionCallback = null
            }
        } else if (requestCode == SCREEN_RECORDING_REQUEST_CODE) {
            try {
                screenRecordingPermissionCallback?.callback(isGranted)
            } catch (e: Exception) {
                Log.w(TAG, e, "exception in onRequestPermissionsResult")
            } finally {
                screenRecordingPermissionCallback = null
            }
        }
    }

    /**
     * This method is called if the specified Tapp is visible.
     *
     * @param current Contains the current visible fragment.
     * @param last Contains the last visible fragment.
     * @param currentTappId Contains currentTappId
     * @param lastTappId Contains lastTappId
     */
    override fun onPageChanged(current: Fragment?, last: Fragment?, currentTappId: Int, lastTappId: Int) {
        SlitteApp.currentTappId = currentTappId
        hideWaitCursor()

        if (SlitteApp.currentScreenOrientation != -2) {
            SlitteApp.setCurrentScreenOrientation(this, -2) //reset orientation lock
        }
        recalculateFABMargin()

        var shouldRefresh = currentTappId != lastTappId
        val paramsTag: String = SlitteApp.getTappURLParam(currentTappId) ?: ""

        if (!shouldRefresh) {
            val currentNewURLFragment: NewURLFragment? = current as? NewURLFragment
            val lastNewURLFragment: NewURLFragment? = last as? NewURLFragment

            val currentChaynsWebView = currentNewURLFragment?.webView
            val lastChaynsWebView = lastNewURLFragment?.webView

            if (currentChaynsWebView != null && lastChaynsWebView != null) {
                val currentUrl = currentChaynsWebView.url
                val lastUrl = lastChaynsWebView.url

                if (currentUrl != null)
                    shouldRefresh = currentUrl != lastUrl
            }
        }

        if (last is NewURLFragment) {
            if (shouldRefresh)
                last.webView?.chaynsWebView?.tappVisibilityChanged()

            if (last.webView?.chaynsWebView?.isGPSScanning == true) {
                last.webView?.chaynsWebView?.stopLiveGeoLocation()
                last.webView?.chaynsWebView?.removeCallback(ChaynsWebViewCallback.GEO_LOCATION)
            }
            last.webView?.chaynsWebView?.removeCallback(ChaynsWebViewCallback.BLUETOOTH)
            last.webView?.chaynsWebView?.enableBluetoothScan(false)
            last.webView?.setBluetoothCallbackFunction(null)

            if (last.webView?.isNFCEnabled() == true)
                EventBus.getInstance().post(OnNFCEvent(false))
        }

        try {
            //get name of current fragment extended classname
            val currentExtendedClassname = current?.javaClass?.superclass?.superclass
            if (currentExtendedClassname?.name.equals(BaseListFragment::class.java.name, ignoreCase = true)) {
                val listFragment = current as? BaseListFragment
                listFragment?.onVisible()
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

        try {
            val currentExtendedClassname = current?.javaClass?.superclass
            if (currentExtendedClassname?.name.equals(BaseListFragment::class.java.name, ignoreCase = true)) {
                val listFragment = current as? BaseListFragment
                listFragment?.onVisible()
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

        if (BluetoothManager.getInstance().isActive) {
            BluetoothManager.getInstance().stopScan()
        }

        if (current is NewURLFragment) {
            val fragment: NewURLFragment = current

            fragment.resizeHeaderFragment(isScreenSmall)
            fragment.onVisible()

            if (fragment.webView == null) {
                Log.e(TAG, "Webview is null... app is restarting")
                StaticMethods.restartApp()
            }

            if (shouldRefresh || currentTappId == 394940) {
                if (isAnimating)
                    hideWebviewScreenshot()

                if (fragment.webView.height < 50)
                    fragment.webView.checkReload()
                else {
                    if (SlitteApp.isChaynsApp) {
                        if (preLoadPagesStatus[currentTappId] != null && preLoadPagesStatus[currentTappId] == true) {
                            fragment.webView.reload()
                        } else {
                            fragment.webView.checkReload()
                        }

                        fragment.webView.onResume()
                        fragment.webView.resumeTimers()
                        fragment.webView.chaynsWebView.tappVisibilityChanged("onFocus")
                    } else {
                        fragment.webView.evaluateJavascript("window.chayns.selectTapp({\"id\":" + currentTappId + "}, " + JSONObject.quote(paramsTag) + ")", null)
                        lastTappParams = paramsTag
                        SlitteApp.removeTappURLParam(currentTappId)
                    }
                }

            }
        }
    }

    override fun onSensorChanged(event: SensorEvent) {
        // CHECK FOR ORIENTATION LISTENER
        if (orientationListenerCallback != null) {
            if (isLandscape) {
                return
            }

            if (event.sensor.type == Sensor.TYPE_ACCELEROMETER) {
                if (Math.abs(event.values[1]) > Math.abs(event.values[0])) {
                    // Portrait
                    if (event.values[1] > 1) {
                        orientation = Orientation.PORTRAIT
                        Log.d(TAG, "Portrait")
                    } else if (event.values[1] < -1) {
                        orientation = Orientation.REVERSE_PORTRAIT
                        Log.d(TAG, "Inverse portrait")
                    }
                } else {
                    // Landscape
                    if (event.values[0] > 1) {
                        orientation = Orientation.LANDSCAPE
                        Log.d(TAG, "Landscape - right side up")
                    } else if (event.values[0] < -1) {
                        orientation = Orientation.REVERSE_LANDSCAPE
                        Log.d(TAG, "Landscape - left side up")
                    }
                }
                when (getScreenOrientation()) {
                    ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE -> screenOrientation = Orientation.LANDSCAPE
                    ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT -> screenOrientation = Orientation.REVERSE_PORTRAIT
                    ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE -> screenOrientation = Orientation.REVERSE_LANDSCAPE
                    else -> screenOrientation = Orientation.PORTRAIT
                }
            }

            if (event.sensor.type == Sensor.TYPE_GRAVITY) {
                val x = event.values[0]
                val y = event.values[1]
                val z = event.values[2]

                val timestamp = event.timestamp / 100000000
                val dT = timestamp - currentTimestamp

                if (dT.toInt() >= orientationListenerSamplingRate / 100f) {
                    currentTimestamp = timestamp

                    val gyroscope = Gyroscope(x.toInt(), y.toInt(), z.toInt())
                    val info = OrientationListenerCall.OrientationInfo(gyroscope, orientation, screenOrientation)

                    if (orientationListenerCallback != null) {
                        orientationListenerCallback!!.callback(info)

                        // Unregister if not already done
                        if (!liveOrientationInfo) {
                            orientationListenerCallback = null

                            if (!Preferences.getPreference(SlitteApp.getAppContext(), "PREF_ENABLE_AUTO_SCANN", true)) {
                                unregisterGravitySensor(this)
                            }
                        }
                    }
                }
            }
        }

        //check if auto-scanning is needed
        if (Preferences.getPreference(SlitteApp.getAppContext(), "PREF_ENABLE_AUTO_SCANN", true)) {
            val scannerMode = slidingQRScannerLayout?.qrScannerDialog?.scannerMode

            if (scannerMode == QRScannerSlidingDialog.ScannerMode.PERMANENT)
                return

            val transparencyBarcodeScannerDialog = TransparencyBarcodeScannerDialog.getInstance()
            if (!transparencyBarcodeScannerDialog.isCameraStarted) {

                val currentTappId = TabManager.getINSTANCE().currentTappId
                if ((SlitteApp.isActivityInForeground ||
                                Preferences.getPreference(SlitteApp.getAppContext(), "PREF_ENABLE_BUBBLE_GYRO_SCANN", false))) {
                    if (event.sensor.type == Sensor.TYPE_GRAVITY) {
                        val gyroY = event.values[1]
                        val gyroX = event.values[0]
                        if (!isFirstYValue) {
                            setCurrentGyroY(gyroX, gyroY)
                            isFirstYValue = true
                        }

                        if (gyroY >= 8.0f) {
                            openSlidingQRScannerGyro(gyroX, gyroY)
                            return
                        }
                        if (gyroY <= 4.0f) {
                            setCurrentGyroY(gyroX, gyroY)
                            if (gyroY <= 2.0f) {
                                closeSlidingQRScannerGyro()
                            }
                        }
                    }
                }
            }
        }
    }

    override fun recalculateFABMargin() {
        if (vSnackbarContainer == null)
            return

        vSnackbarContainer!!.setPadding(0, 0, 0, 0)//reset padding
        when (val currentFragment = BaseNavigationManager.INSTANCE?.currentFragment) {
            is IChaynsWebView.CallBridge -> {
                val shadowHeight = resources.getDimensionPixelSize(R.dimen.ad_container_shadow_height)
                //set padding if ad banner is visible
                if (currentFragment.getFABMargin() > 0)
                    vSnackbarContainer!!.setPadding(0, 0, 0, currentFragment.getFABMargin() - shadowHeight)
            }
        }
    }

    override fun getUserMode(): eUserModes = userMode

    override fun toggleMode(mode: eUserModes) {
        when (mode) {
            eUserModes.Admin -> toggleAdminMode()
            eUserModes.User -> toggleUserMode()
            else -> {}
        }
    }

    override fun isAdmin(): Boolean = SlitteApp.isInUACGroup(1)

    override fun getImageOptions(): UploadImageCall.Options? {
        val currentFragment = navigationManager?.currentFragment
        return if (currentFragment != null && currentFragment is NewURLFragment)
            currentFragment.webView?.chaynsWebView?.imageOptions
        else
            null
    }

    override fun getFileUploadServer(): String? {
        val chaynsLocationFragment: ChaynsLocationFragment? = navigationManager?.chaynsLocationFragment
        val locationWebView: ChaynsLocationWebView? = chaynsLocationFragment?.webView

        if (navigationManager?.isShowLocation == true) {
            return if (locationWebView != null)
                locationWebView.chaynsWebView?.fileUploadServerUrl
            else
                null
        }

        val currentFragment = navigationManager?.currentFragment
        return if (currentFragment is NewURLFragment)
            currentFragment.webView?.chaynsWebView?.fileUploadServerUrl
        else
            null
    }

    override fun getSnackbarContainer(): View? = vSnackbarContainer

    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        if (!SlitteApp.isChaynsApp) return super.dispatchTouchEvent(ev)

        try {
            //stop Animation on touch
            if (ev.action == MotionEvent.ACTION_DOWN && screenBlinkManager?.isAnimationActive == true) {
                screenBlinkManager?.endAnimation(false)
                return true
            }
        } catch (e: Exception) {
        }

        return super.dispatchTouchEvent(ev)
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        Log.v(TAG, "onAttachedToWindow")

        scheduleUpdate()
    }

    override fun onAttachFragment(fragment: Fragment) {
        if (fragment is NewURLFragment) {
            // Weak references keep this list from holding detached fragments alive, so entries may
            // already be cleared when read.
            fragList.add(WeakReference(fragment))
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        Log.v(TAG, "OnSaveInstanceState")
        // Stores the enum ordinal, so reordering eUserModes changes which mode a saved state
        // restores to.
        outState.putInt("BUNDLE_INSTANCE_STATE_USERMODE", userMode.ordinal)
        super.onSaveInstanceState(outState)
    }

    override fun onBackPressed() {
        Log.v(TAG, "onBackPressed")
        // A page-registered DISABLE_BACK_NAVIGATION callback takes the back press first: first on
        // the current fragment, then on the location fragment. Nothing else runs after it.
        if (navigationManager!!.currentFragment is NewURLFragment) {
            val webView = (navigationManager?.currentFragment as? NewURLFragment)?.webView
            if (webView != null) {
                val chaynsWebView = webView.chaynsWebView
                if (chaynsWebView != null && chaynsWebView.hasCallback(ChaynsWebViewCallback.DISABLE_BACK_NAVIGATION)) {
                    webView.chaynsWebView.getCallback(ChaynsWebViewCallback.DISABLE_BACK_NAVIGATION).callback(null)
                    return
                }
            }

        }
        if (navigationManager!!.chaynsLocationFragment != null) {
            val webView = navigationManager?.chaynsLocationFragment?.webView
            if (webView != null) {
                val chaynsWebView = webView.chaynsWebView
                if (chaynsWebView != null && chaynsWebView.hasCallback(ChaynsWebViewCallback.DISABLE_BACK_NAVIGATION)) {
                    webView.chaynsWebView.getCallback(ChaynsWebViewCallback.DISABLE_BACK_NAVIGATION).callback(null)
                    return
                }
            }
        }

        // The bound QR service is told about every back press that gets this far, but this step
        // does not consume it.
        if (mQrServiceBounded) {
            qrBubbleService?.onBackPressed()
        }

        if (isShowSlidingQRScannerGyro || isShowSlidingQRScanner) {
            closeSlidingQRScanner()
        } else if (!WebDialog.getInstance().isWebDialogIsShown) {
            if (moreBottomTabs?.visibility == View.VISIBLE) {
                hideMoreTabsView()
            } else {
                if (navigationManager?.chaynsLocationFragment != null) {
                    val webView = navigationManager?.chaynsLocationFragment?.webView
                    if (isChaynsSiteViewVisible && webView != null) {
                        val smartClientVisible = isSmartClientVisible
                        // The web view gets the first chance to go back in its own history. Only
                        // when it can't does the site view close, or the app exit when this isn't
                        // the chayns app.
                        if (webView.tryGoBack(smartClientVisible)) {
                            return
                        } else {
                            if (SlitteApp.isChaynsApp()) {
                                if (!smartClientVisible) {
                                    val currentTab = TabManager.getINSTANCE().getTapp(TabManager.getINSTANCE().currentTappId)
                                    val tappId: Int
                                    if (currentTab != null && currentTab.tappID == firstTappId) {
                                        var text = LoginManager.instance!!.firstName
                                        var welcomeStr = resources.getString(R.string.header_welcome_text)
                                        if (!TextUtils.isEmpty(LoginManager.instance!!.lastName)) {
                                            text += " " + LoginManager.instance!!.lastName
                                        }
                                        if (!TextUtils.isEmpty(text)) {
                                            // Fills "##name##" with the first name, plus the last
                                            // name when one is set. The next replace clears the
                                            // placeholder when no name was filled in.
                                            welcomeStr = welcomeStr.replace("##name##", text!!)
                                        }
                                        welcomeStr = welcomeStr.replace("##name##", "")
                                        text = welcomeStr
                                        tappId = currentTab.tappID
                                        setHeaderText(text, tappId)
                                    } else {
                                        selectFirstTapp()
                                    }
                                    closeChaynsSiteView()
                                    return
                                }
                            } else {
                                exit()
                            }
                        }
                    }
                }
                var consumed = false
                if (navigationManager != null) {
                    consumed = navigationManager!!.onBackPressed()
                }
                if (!consumed) {
                    val lastTaps = lastTapps
                    // More than one entry is needed to step back to the previous tapp. A lone
                    // entry of 0 counts as no history, so the app exits instead.
                    var hasTabsInHistory = (lastTaps?.size ?: 0) > 1
                    if (lastTaps?.size == 1 && lastTaps[0] == 0) {
                        hasTabsInHistory = false
                    }
                    if (hasTabsInHistory && lastTaps != null) {
                        try {
                            // Takes the second-to-last entry and drops the last. For example, [3,
                            // 7, 12] selects 7 and leaves [3, 7].
                            val tab: Int? = lastTaps[lastTaps.size - 2]

                            if (tab != null) {
                                val tabid = tab
                                lastTaps.removeAt(lastTaps.size - 1)
                                if (tabid == smartClientTappId) {
                                    selectSmartClient(false)
                                } else {
                                    // onBackPressed = true marks this selection as a step back
                                    // through history.
                                    onSelectTabEvent(OnSelectTapEvent(tabid, null, OnSelectTapEvent.TapEventType.TAPPID, specialTab = false, isFirstTapp = false, onBackPressed = true))
                                }
                            }
                        } catch (ignored: Exception) {
                        }
                    } else {
                        exit()
                    }
                }
            }
        } else {
            // While a web dialog is shown, the back press is posted on the event bus instead of
            // navigating.
            try {
                EventBus.getInstance().post(OnBackPressedEvent())
            } catch (e: Exception) {
                e.printStackTrace()
            }

        }
    }

    /**
     * Handles a new intent and drops the Intercom notification type extra
     */
    override fun onNewIntent(_intent: Intent) {
        Log.v(TAG, "onNewIntent")
        // setIntent runs first so that the intent read below is the new one rather than the one
        // that started the activity.
        setIntent(_intent)
        super.onNewIntent(_intent)
        // a running (singleTask) activity gets INTENT_ACTION_RELOAD_TAPP here, not in onCreate
        checkReloadTapp()

        if (intent?.action == "com.Renrivo.android.slitte.SPLASH_INTENT_NOTIFICATION" && intent.hasExtra("type")) {
            if (intent.getStringExtra("type").equals("IntercomNoti", ignoreCase = true)) {
                intent.removeExtra("type")
            }
        }
    }

    private fun setCookies() {
        try {
            val cookieManager = CookieManager.getInstance()
            // Returns early when no cookies are stored for this URL, so nothing is expired or
            // flushed.
            val cookies = cookieManager.getCookie("https://chayns.net") ?: return
            val cookieArray = cookies.split(";".toRegex()).toTypedArray()
            for (i in cookieArray.indices) {
                // Keeps only the name before the first '='. Whitespace left over from the "; "
                // separators is trimmed, so each name matches the stored cookie.
                val name = cookieArray[i].split("=".toRegex()).toTypedArray()[0].trim { it <= ' ' }

                // Cookie Expire Date mit bestehendem Cookie Namen
                val newValue: String
                // An expiry date in the past makes the cookie manager drop the cookie. Each name
                // is written as "name=; Expires=...", an empty value that is already expired.
                val expireValue = "; Expires=Sun, 31 Dec 2000 23:59:59 GMT"
                newValue = String.format("%s=%s", name, expireValue)
                cookieManager.setCookie("https://chayns.net", newValue)
            }
            // Writes the removals to persistent storage straight away.
            cookieManager.flush()

        } catch (ex: Exception) {
            ex.printStackTrace()
            Log.e(TAG, ex, "cookies exception")
        }

    }

    // The cover view is found in onCreate and kept in mMapCover.
    private val mapCover: View?
        get() = mMapCover
    private fun ensureLogin() {
        val loginIntent = Intent(this, StartLoginActivity::class.java)
        loginIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
        // Assigning flags replaces every flag set on this intent so far.
        loginIntent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
        try {
            // Cleared on every call, so a reset-password value only survives when the restore link
            // below supplies all three query parameters again.
            Preferences.setPreference(SlitteApp.appContext, "PREF_RESET_PASSWORD_PARAM", null)
            if (!TextUtils.isEmpty(intent?.action)) {
                // Safe to assert because the empty-or-null check above has just passed.
                when (intent.action!!) {
                    "INTENT_ACTION_CHAYNS_PROTOCOL" -> {
                        val uri = intent.data
                        if (uri != null) {
                            // password restore links are handed over to the browser
                            if (uri.toString().contains("restore", true)) {
                                // Both preferences are written before the browser takes over,
                                // because this activity finishes right after.
                                setAuthorityPreference(uri)
                                checkQueryParams(uri)
                                val browserIntent = Intent(Intent.ACTION_VIEW, uri)
                                browserIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                                // Limits the view intent to the package held in
                                // SlitteApp.defaultBrowser.
                                browserIntent.setPackage(SlitteApp.getDefaultBrowser())
                                startActivity(browserIntent)
                                // Finishing and removing the task is delayed by 100 ms. The return
                                // also skips the forced-login check below.
                                Handler().postDelayed({ finishAndRemoveTask() }, 100L)
                                return
                            }
                        }
                    }
                }
            }
        } catch (e: Exception) {
            // A failure while handling the link is only printed, and the forced-login check still
            // runs.
            e.printStackTrace()
        }
        // Only when login is forced and nobody is logged in. Non-chayns apps open
        // ForceLoginActivity and keep this activity. Chayns apps with a live TobitLoginActivity
        // bring StartLoginActivity forward. Otherwise the login activity starts and this one
        // finishes.
        if (SettingsManager.getINSTANCE().isForceLogin) {
            if (!LoginManager.instance!!.isLoggedIn) {
                if (!SlitteApp.isChaynsApp) {
                    startActivity(Intent(this, ForceLoginActivity::class.java))
                    return
                }
                if (SlitteApp.isChaynsApp && TobitLoginActivity.getInstance() != null) {
                    val startLoginIntent = Intent(this, StartLoginActivity::class.java)
                    startLoginIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
                    startActivity(startLoginIntent)
                    return
                }
                startActivity(loginIntent)
                finish()
            }
        }
    }

    private fun setAuthorityPreference(uri: Uri) {
        // Lowercasing with Locale.ROOT keeps the comparisons independent of the device language. A
        // URI without an authority stores nothing.
        val authority = uri.authority?.lowercase(Locale.ROOT) ?: return
        when {
            authority == "chayns.cc" ->
                Preferences.setPreference(SlitteApp.appContext, "PREF_CC_LINK_PARAM", uri.toString())
            authority == "stadtquiz.de" ->
                Preferences.setPreference(SlitteApp.appContext, "PREF_STADTQUIZ_LINK_PARAM", uri.toString())
            // A substring match, so any host containing ".stadtquiz.de" qualifies, not only
            // subdomains.
            authority.contains(".stadtquiz.de") ->
                Preferences.setPreference(SlitteApp.appContext, "PREF_STADTQUIZ_LINK_PARAM", uri.toString())
            authority.contains("wmw-quiz.de") ->
                Preferences.setPreference(SlitteApp.appContext, "PREF_STADTQUIZ_LINK_PARAM", uri.toString())
        }
    }

    private fun checkQueryParams(uri: Uri) {
        // Reset parameters are never stored in the chayns app, and nothing is stored if code,
        // restore or email is missing.
        if (SlitteApp.isChaynsApp) return
        val code = uri.getQueryParameter("code") ?: return
        val restore = uri.getQueryParameter("restore") ?: return
        val email = uri.getQueryParameter("email") ?: return
        Preferences.setPreference(
            SlitteApp.appContext,
            "PREF_RESET_PASSWORD_PARAM",
            String.format("&code=%s&restore=%s&email=%s", code, restore, email)
        )
    }

    private fun versionCheck() {
        Log.v(TAG, "versionCheck")
        // The version check runs off the calling thread.
        TaskExecutor.executeAsynchronous {
            SlitteApp.checkVersion()
        }
    }

    private fun setupBottomNavigationView() {
        bottomNavigationView = findViewById(R.id.bottom_navigation)
        bottomNavigationView?.elevation = 3.0f
        bottomNavigationView?.setOnNavigationItemReselectedListener(object : BottomNavigationView.OnNavigationItemReselectedListener {
            override fun onNavigationItemReselected(menuItem: MenuItem) {
                Log.v(TAG, "setOnNavigationItemReselectedListener", LogData().add("onNavigationItemReselected", menuItem.title))
                val previousTabItem = bottomNavigationView?.menu?.findItem(TabManager.getINSTANCE().currentTappId)
                var tappItem: Tab? = null

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    SlitteApp.setStatusBarColor(
                        getInstance(),
                        if (SlitteApp.isChaynsApp) SlitteApp.chaynsAppStatusbarColor else ColorManager.getINSTANCE().tappBackground
                    )
                    SlitteApp.setStatusBarTextColor(
                        getInstance(),
                        SlitteApp.isChaynsApp && (SlitteApp.isDarkModeOn(getInstance()) || locationColorMode == ColorManager.MODE.DARK) || !SlitteApp.isChaynsApp && ColorManager.getINSTANCE().mode == ColorManager.MODE.DARK
                    )
                }
                if (menuItem.titleCondensed != null) {
                    // titleCondensed carries the tab id as text. A non-numeric value throws
                    // NumberFormatException.
                    val tabId = menuItem.titleCondensed.toString().toInt()
                    tappItem = getBottomTabById(tabId)
                }
                //checks, if clicked item exists
                if (tappItem == null) return

                //this action happens if the same tapp in bottom navigation is clicked twice:
                //1st click opens tapp, 2nd click reloads
                if (previousTabItem != null) {
                    forceReloadTapp()
                }
            }
        })
        bottomNavigationView?.setOnNavigationItemSelectedListener(object : BottomNavigationView.OnNavigationItemSelectedListener {
            override fun onNavigationItemSelected(menuItem: MenuItem): Boolean {
                var tappItem: Tab? = null
                var tappID = 0
                val position = getMenuItemPosition(menuItem)
                val previousTabItem = bottomNavigationView?.menu?.findItem(TabManager.getINSTANCE().currentTappId)
                val menu = bottomNavigationView?.menu

                hideMoreTabsView()

                // Exclusive checkable, so at most one item in group 0 can be checked at once.
                menu?.setGroupCheckable(0, true, true)
                adjustBottomTabsPadding()

                if (menuItem.titleCondensed != null) {
                    tappID = menuItem.titleCondensed.toString().toInt()
                    bottomTabs?.let {
                        // Guards against a position of -1 or one past the known bottom tabs.
                        if (position < it.size && position > -1) {
                            tappItem = bottomTabs?.get(position)
                        }
                    }
                }

                when (menuItem.itemId) {
                    // Item id 5 never becomes selected.
                    5 -> {
                        //this item is not selectable, the previous tab stays checked
                        menuItem.isChecked = false
                        previousTabItem?.isChecked = true
                        return false
                    }
                    else -> {
                        //nothing happens if the tapp isn't available
                        if (tappItem == null) return false

                        // The item is checked here by hand, which is why both branches return
                        // false and the view does not apply its own selection.
                        menuItem.isChecked = true
                        //load new tapp and hide or show the web dialog
                        val tappUrlParam = SlitteApp.getTappURLParam(tappID)
                        selectTappJavascript(tappItem!!.tappID, tappUrlParam)
                        // Any value other than false counts as shown. Switching to a different
                        // tapp hides the dialog, and reselecting its own tapp shows it.
                        if (WebDialog.getInstance().isWebDialogIsShown != false) {
                            if (WebDialog.getInstance().currentTappId != tappID)
                                WebDialog.getInstance().hideShowWebDialog(false)
                            else
                                WebDialog.getInstance().hideShowWebDialog(true)
                        }
                        return false
                    }
                }
            }
        })
        handleScreenShotIntent(intent)
    }

    /**
     * if sliding qr scanner is enabled it will be collapsed; otherwise it will be hidden
     */
    private fun setupSlidingQrScannerLayout() {
        // A null setting counts as disabled.
        if (SlitteApp.isEnableSlidingQrScanner == true) {
            slidingQRScannerLayout?.panelState = SlidingUpPanelLayout.PanelState.COLLAPSED
        } else {
            slidingQRScannerLayout?.panelState = SlidingUpPanelLayout.PanelState.HIDDEN
        }
        slidingQRScannerLayout?.setTouchEnabled(true)
    }

    private fun initMapCover() {
        mapCover?.visibility = View.GONE
        // Returning false lets the touch reach the views below after the cover hides itself.
        mapCover?.setOnTouchListener { _, _ ->
            mapCover?.visibility = View.GONE
            false
        }
    }

    fun registerSlidingQRScanner(bundle: Bundle?) {
        // Registers once. The flag is only set when the layout exists, so an early call can be
        // retried later.
        if (!isSlidingQRScannerRegistered) {
            val layout = slidingQRScannerLayout
            if (layout != null) {
                isSlidingQRScannerRegistered = true
                layout.qrScannerDialog?.setSettings(bundle)
                if (SlitteApp.isEnableSlidingQrScanner == true) {
                    showSlidingQRScanner()
                } else {
                    hideSlidingQRScanner()
                }

                val currentTappId = TabManager.getINSTANCE().currentTappId
                // Keeps each tapp id at most once. qrScannerTapps must be initialised before this
                // runs.
                if (!qrScannerTapps.contains(currentTappId)) {
                    qrScannerTapps.add(currentTappId)
                }
            }
        }
    }

    private fun checkReloadTapp() {
        // Does nothing unless the intent asks for a reload and the current fragment is a
        // NewURLFragment with a web view.
        if (!intent.getBooleanExtra("INTENT_ACTION_RELOAD_TAPP", false)) return

        val currentTappId = TabManager.getINSTANCE().currentTappId
        val currentFragment = navigationManager!!.currentFragment
        if (currentFragment !is NewURLFragment) return

        val webView = currentFragment.webView
        if (webView != null) {
            webView.reload()
            webView.onResume()
            webView.resumeTimers()
            webView.chaynsWebView.tappVisibilityChanged("onFocus")
            setSelectedTabItem(currentTappId)
        }
    }

    private fun initLocationApp() {

        val darkMode =
            ColorManager.getINSTANCE().mode == ColorManager.MODE.DARK
        val params = Bundle()
        // For example, site_id1 "1234" and site_id2 "5678" give "1234-5678".
        val siteId = String.format("%s-%s", SlitteApp.appContext?.resources?.getString(R.string.site_id1) ?: "", SlitteApp.appContext?.resources?.getString(R.string.site_id2) ?: "")
        // Show bottom menu if it exists
        if ((bottomTappsPref?.size ?: 0) > 0) {
            setBottomNavigationItems(
                bottomTappsPref!!,
                selectedTappPref,
                tappsStylePref
            )
        }


        // Set Statusbar - COLOR
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            SlitteApp.setStatusBarColor(this, ColorManager.getINSTANCE().tappBackground)
        }

        // Set Statusbar - TEXT COLOR
        SlitteApp.setStatusBarTextColor(this, darkMode)


        params.putString("INTENT_EXTRA_TITLE", null)
        params.putBoolean("INTENT_NOPUSHNOTIFICATION", true)
        params.putBoolean("INTENT_LOGIN", true)
        //Deactivate animation
        params.putBoolean("BUNDLE_SHOW_ANIMATION_IN", false)
        params.putBoolean("BUNDLE_SHOW_ANIMATION_OUT", false)
        params.putBoolean("BUNDLE_FORCE_SELECT_LOCATION", true)

        params.putString("INTENT_SITEID", siteId)
        params.putString("INTENT_EXTRA_URL_EXTERN", "https://chayns.net/$siteId")


        //Fetch layoutparams, cast to relativelayout and set top margin to statusbar height
        val layoutParams = rlFragmentContainer?.layoutParams
        // When the container is not laid out in a RelativeLayout, neither the margin nor the site
        // view is set up.
        val relativeLayoutParams: RelativeLayout.LayoutParams? =
            if (layoutParams is RelativeLayout.LayoutParams) layoutParams else null


        relativeLayoutParams?.let { layoutParams ->
            runOnUiThread {
                layoutParams.topMargin = SlitteApp.statusBarHeight
                rlFragmentContainer?.layoutParams = layoutParams
            }
            createChaynsSiteView(params)
        }
    }



    // region Actions

    //####################### Handler Actions #######################

    private fun handleOnResumeAction(intent: Intent?, action: String?) {
        if (intent != null && action != null) {
            when (action) {
                NfcAdapter.ACTION_TAG_DISCOVERED, NfcAdapter.ACTION_TECH_DISCOVERED, NfcAdapter.ACTION_NDEF_DISCOVERED -> handleNfcDiscovered(
                    intent
                )
                "INTENT_ACTION_CHAYNS_PROTOCOL" -> handleChaynsProtocol(intent)
                "INTENT_ACTION_DYNAMIC_LINK_PROTOCOL" -> handleDynamicLinkProtocol(intent)
                "INTENT_ACTION_OPEN_EMAIL" -> handleOpenEmail(intent)
                "com.Renrivo.android.slitte.broadcast.BeaconNotiBroadcastReceiver.INTENT_ACTION_BEACON_NOTI" -> handleBeaconNotification(intent)
                "com.Renrivo.android.slitte.SPLASH_INTENT_NOTIFICATION" -> handleSplashIntentNotification(intent)
            }
        }
    }

    /**
     * Handle Protocol Actions
     *
     * @param intent Intent
     */
    private fun handleChaynsProtocol(intent: Intent) {
        val data = intent.data
        if (data != null) {
            val dataString = data.authority
            if (dataString != null) {
                when (dataString.lowercase(Locale.ROOT)) {
                    "selecttapp" -> {
                        if (processIntentAsync) animateMainLayout()

                        handleSelectTappIntent(data)
                    }
                    "selectlocation" -> {
                        if (processIntentAsync) animateMainLayout()

                        handleSelectLocationIntent(intent, data)
                    }
                    "login" -> {
                        if (processIntentAsync) animateMainLayout()

                        handleLoginIntent(data)
                    }
                    "enforcelogin" -> {
                        if (processIntentAsync) animateMainLayout()

                        LoginManager.instance!!.handelAuthProviderToken(data)
                        setIntent(null)
                    }
                    "chayns.cc" -> {
                        if (processIntentAsync) animateMainLayout()

                        handleSelectCCIntent(data)
                        setIntent(null)
                    }
                    "chayns.de" -> {
                        if (processIntentAsync) animateMainLayout()

                        handleChaynsDeRedirectIntent(data)
                        setIntent(null)
                    }
                    "wmw-quiz.de", "stadtquiz.de" -> {
                        if (processIntentAsync) animateMainLayout()

                        handleQuizIntent(data)
                        setIntent(null)
                    }
                    else -> {
                        if (processIntentAsync) animateMainLayout()
                        setIntent(null)
                    }
                }

                if (dataString.lowercase(Locale.ROOT).contains(".stadtquiz.de")
                ) {
                    handleQuizIntent(data)
                    setIntent(null)
                }
                if (Preferences.getPreference(
                        SlitteApp.appContext,
                        "PREF_RESET_PASSWORD_PARAM",
                        null
                    ) != null
                ) {
                    Preferences.setPreference(
                        SlitteApp.appContext,
                        "PREF_RESET_PASSWORD_PARAM",
                        null
                    )
                    val onSelectTapEvent = OnSelectTapEvent(-2,
                        "?accordion=accessEMail", OnSelectTapEvent.TapEventType.TAPPID, false)
                    onSelectTabEvent(onSelectTapEvent)
                }
            }
        }
    }

    /**
     * Handle Dynamic Link Actions
     *
     * @param intent Intent
     */
    private fun handleDynamicLinkProtocol(intent: Intent) {
        val data = intent.data
        if (data != null) {
            val dataString = data.authority ?: ""
            when (dataString) {
                "chayns.cc" -> {
                    handleSelectCCIntent(data)
                    setIntent(null)
                }
                "wmw-quiz.de" -> {
                    handleQuizIntent(data)
                    setIntent(null)
                }
                "stadtquiz.de" -> {
                    handleQuizIntent(data)
                    setIntent(null)
                }
                else -> {
                    if (dataString.lowercase(Locale.ROOT).contains(".stadtquiz.de")
                    ) {
                        handleQuizIntent(data)
                        setIntent(null)
                    } else {
                        val intentSplit = data.path
                        if (intentSplit != null) {
                            val linkType = arrayOf(
                                "/selecttapp",
                                "/selectlocation",
                                "/login",
                                "/enforcelogin",
                                "/default"
                            )
                            var typeIndex = 0
                            while (typeIndex < linkType.size && !intentSplit.lowercase(Locale.ROOT)
                                    .startsWith(linkType[typeIndex])
                            ) {
                                typeIndex++
                            }
                            // unknown paths fall back to the last entry ("/default")
                            when (linkType[if (typeIndex < linkType.size) typeIndex else linkType.size - 1]) {
                                "/enforcelogin" -> {
                                    LoginManager.instance!!.handelAuthProviderToken(data)
                                    setIntent(null)
                                }
                                "/selecttapp" -> handleSelectTappIntent(data)
                                "/selectlocation" -> handleSelectLocationIntent(intent, data)
                                "/login" -> handleLoginIntent(data)
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Handle 'Bluetooth' Notification Actions
     *
     * @param intent Intent
     */
    private fun handleBeaconNotification(intent: Intent) {
        val beaconAction =
            intent.getIntExtra("INTENT_EXTRA_BEACON_NOTI_ACTION", 0)
        if (beaconAction > 0) {
            val tabId =
                intent.getStringExtra("INTENT_EXTRA_BEACON_NOTI_ACTION_PARAM")
            onSelectTabEvent(OnSelectTapEvent(tabId, null))
            setIntent(null)
        }
    }

    /**
     * Handle 'NFC' Discovered Actions
     *
     * @param intent Intent
     */
    private fun handleNfcDiscovered(intent: Intent) {
        UIHandler?.postDelayed(object : Runnable {
            override fun run() {
                onNFCReceivedFromService(OnNFCReceivedFromSystemIntentEvent(intent))
            }
        }, 200)
    }

    /**
     * Handle Splash Intent Notification Actions
     *
     * @param intent Intent
     */
    private fun handleSplashIntentNotification(intent: Intent) {
        if (WebDialog.getInstance() != null) {
            WebDialog.getInstance().dismissWebViewDialog(null, false)
        }
        var type: String? = null
        if (intent.hasExtra("emailBundle")) {
            handleOpenEmail(intent)
            animateMainLayout()
            return
        }

        if (intent.hasExtra("type")) {
            type = intent.getStringExtra("type")
        }

        if (intent.hasExtra("id") && intent.hasExtra("type")) {
            if (type != null && type.contains("rss-")) {
                val rssFeedIdString = type.replace("rss-", "")
                showHideChaynsSiteView(false)

                UIHandler?.postDelayed(SplashRssRunnable(rssFeedIdString), 200)

                animateMainLayout()
                setIntent(null)
                return
            }

            if (intent.hasExtra("chaynsSite")) {
                chaynsSiteBundle = intent.getBundleExtra("chaynsSite")
            }

            if (chaynsSiteBundle != null) {
                if (TabManager.getINSTANCE().currentTappId != firstTappId) {
                    selectFirstTapp()
                }
                chaynsSiteBundle?.putBoolean("BUNDLE_SHOW_ANIMATION_IN", false)
                if (processIntentAsync) processIntentAsync = false

                Handler().postDelayed({
                    createChaynsSiteView(chaynsSiteBundle)
                    chaynsSiteBundle = null
                    setIntent(null)
                }, 200)
                return
            }
        }

        val pref_last_selected_tapp_id = intent.getIntExtra("PREF_LAST_SELECTED_TAPP", 0)
        if (intent.hasExtra("tappId")) {
            var tappId = -1

            try {
                tappId = intent
                    .getStringExtra("tappId")?.toInt() ?: -1
            } catch (e: Exception) {
                e.printStackTrace()
            }

            if (tappId >= 0 && tappId != pref_last_selected_tapp_id) {
                chaynsSiteBundle = null
                if (intent.hasExtra("chaynsSite")) {
                    chaynsSiteBundle = intent.getBundleExtra("chaynsSite")
                }

                if (chaynsSiteBundle != null) {
                    if (TabManager.getINSTANCE().currentTappId != firstTappId) {
                        selectFirstTapp()
                    }
                    chaynsSiteBundle?.putBoolean(
                        "BUNDLE_SHOW_ANIMATION_IN",
                        false
                    )

                    if (processIntentAsync) processIntentAsync = false

                    Handler().postDelayed({
                        animateMainLayout()
                        createChaynsSiteView(
                            chaynsSiteBundle
                        )
                        chaynsSiteBundle = null
                        setIntent(null)
                    }, 200)
                    return
                } else {
                    animateMainLayout()

                    if (SlitteApp.isChaynsApp) {
                        UIHandler?.postDelayed(
                            SplashTappRunnable(tappId),
                            200
                        )
                    } else {
                        pushUrl = null
                        pushUrlParam = null

                        var pushAction: String? = null
                        if (intent.hasExtra("INTENT_EXTRA_PUSH_ACTION")) pushAction =
                            intent.getStringExtra("INTENT_EXTRA_PUSH_ACTION")

                        if (intent.hasExtra("INTENT_EXTRA_URL_EXTERN")) {
                            pushUrl =
                                intent.getStringExtra("INTENT_EXTRA_URL_EXTERN")
                            pushTabId = tappId
                            if (pushUrl != null && pushUrl!!.contains("?")) {
                                pushUrlParam =
                                    pushUrl!!.substring(pushUrl!!.indexOf("?") + 1)
                            }
                        }

                        val pageChangeListenerCallObject =
                            PageChangeListenerCall.PageChangeCallbackObject(
                                null, tappId,
                                pushUrlParam,
                                resources
                                    .getInteger(R.integer.locationid), pushAction, pushUrl,
                                null
                            )
                        pageChangeListenerResponse =
                            PageChangeListenerCall.PageChangeListenerResponse(
                                PageChangeListenerCall.ChangeType.PUSH_NOTIFICATION.value,
                                "pushNotification",
                                pageChangeListenerCallObject
                            )

                        val countOfListener = if (pageListenerTypes != null) pageListenerTypes!!.size else 0
                        if (countOfListener > 0 && pageListenerTypes != null && pageListenerTypes!!.contains(
                                PageChangeListenerCall.ChangeType.PUSH_NOTIFICATION.value
                            )
                        ) {
                            if (pageChangeListenerCallback != null) pageChangeListenerCallback!!.callback(
                                pageChangeListenerResponse
                            )
                            pageChangeListenerResponse = null
                        }
                    }
                    setIntent(null)
                    return
                }
            } else {
                setIntent(null)
                return
            }
        }

        if (intent.hasExtra("type")) {
            animateMainLayout()

            if ("ShowTapp".equals(type, ignoreCase = true)) {
                val tappIdString = intent.getStringExtra("tappname")
                val newTappId: Int
                if (tappIdString != null) {
                    newTappId = tappIdString.toIntOrNull() ?: -1
                } else {
                    return
                }

                if (newTappId == pref_last_selected_tapp_id) {
                    return
                }

                if (navigationManager != null && navigationManager!!.isShowLocation) {
                    showHideChaynsSiteView(false)
                }

                if (newTappId > 0) {
                    UIHandler?.postDelayed(
                        SplashTappIdRunnable(newTappId),
                        200
                    )
                } else {
                    UIHandler?.postDelayed(
                        SplashTappNameRunnable(tappIdString),
                        200
                    )
                }

                setIntent(null)

                return
            }
        }
    }

    /**
     * Handle Login Actions with an access token
     *
     * @param data Uri
     */
    private fun handleLoginIntent(data: Uri) {
        val accessToken = data.getQueryParameter("accessToken")
        if (accessToken != null) {
            LoginManager.instance!!
                .openTobitSession(LoginTypes.None, accessToken)
            intent.replaceExtras(Bundle())
            intent.action = ""
            intent.data = null
            intent.flags = 0
        }
    }

    private inner class SplashRssRunnable(private val rssIdString: String) : Runnable {

        override fun run() {
            TabManager.getINSTANCE().selectRssTappWithoutNavigation(
                rssIdString
            )
            createChaynsSiteView(chaynsSiteBundle)
            chaynsSiteBundle = null
        }
    }

    private inner class SplashTappRunnable(private val tappId: Int) : Runnable {

        override fun run() {
            selectTapp(TabManager.getINSTANCE().getTapp(tappId), null)

            chaynsSiteBundle = Bundle()
            createChaynsSiteView(chaynsSiteBundle)
            animateMainLayout()
            chaynsSiteBundle = null
        }
    }

    private inner class SplashTappIdRunnable(private val tappId: Int) : Runnable {

        override fun run() {
            animateMainLayout()

            TabManager.getINSTANCE()
                .selectTappWithoutNavigation(tappId, null)
            navigationManager!!
                .replaceFragmentById(navigationManager!!.mainContainerViewId)

            TabManager.getINSTANCE().setLastShownTabByContainerViewId(
                navigationManager!!
                    .mainContainerViewId,
                true
            )
            startPushNotification()
        }
    }

    private inner class SplashTappNameRunnable(private val tappnameString: String?) :
        Runnable {

        override fun run() {
            val tapps =
                TabManager.getINSTANCE().getTappsByName(tappnameString)

            if (tapps.isEmpty()) {
                getPageTapps(tappnameString)
                return
            }

            val tapp = tapps[0]
            TabManager.getINSTANCE().selectTappWithoutNavigation(tapp!!.tappId, null)
            navigationManager!!.replaceFragmentById(navigationManager!!.mainContainerViewId)
        }
    }

    /**
     * Delivers a buffered push-notification page change once its tapp is shown, when the page
     * listens for PUSH_NOTIFICATION (see setPageChangeListener).
     */
    private fun startPushNotification() {
        val response = pageChangeListenerResponse ?: return
        if (pageListenerTypes?.contains(PageChangeListenerCall.ChangeType.PUSH_NOTIFICATION.value) == true) {
            pageChangeListenerCallback?.callback(response)
            pageChangeListenerResponse = null
        }
    }

    /**
     * A tapp name the tab list does not know is handed to the selection by internal name, as the
     * InternalName link does.
     */
    private fun getPageTapps(tappName: String?) {
        onSelectTabEvent(OnSelectTapEvent(tappName, null, OnSelectTapEvent.TapEventType.NAME))
    }

    // endregion
    private fun handleSelectLocationIntent(intent: Intent, data: Uri) {
        var siteId: String?
        var url: String?
        var tappId: String?
        var mainColor: String? = null
        var colorMode = 0
        val additionalParams = mutableListOf<Triple<String, String, Boolean>>()
        url = data.getQueryParameter("targetUri")
        if (intent.hasExtra("CHAYNS_INTENT_EXTRA_TARGETURI")) {
            url = intent.getStringExtra("CHAYNS_INTENT_EXTRA_TARGETURI")
        }
        if (url != null) {
            url = Uri.decode(url)
        }

        siteId = data.getQueryParameter("siteId")
        if (intent.hasExtra("CHAYNS_INTENT_EXTRA_SITEID")) {
            siteId = intent.getStringExtra("CHAYNS_INTENT_EXTRA_SITEID")
        }

        tappId = data.getQueryParameter("tapp")
        if (data.getQueryParameter("tappId") != null) {
            tappId = data.getQueryParameter("tappId")
        }

        if (intent.hasExtra("CHAYNS_INTENT_EXTRA_TAPPID")) {
            tappId = intent.getStringExtra("CHAYNS_INTENT_EXTRA_TAPPID")
        }


        var tappAction = data.getQueryParameter("tappAction")
        if (intent.hasExtra("CHAYNS_INTENT_EXTRA_TAPPACTION")) {
            tappAction = intent.getStringExtra("CHAYNS_INTENT_EXTRA_TAPPACTION")
        }

        if (siteId != null) {
            if (url == null) {
                url = "https://chayns.net/$siteId"
                if (tappId != null) {
                    url += "/tapp/index/$tappId"
                }
            }

            val pushData = MyChaynsPushManager.getINSTANCE().getMyChaynsPushData(siteId)
            pushData?.let { data ->
                mainColor = data.color
                colorMode = data.colorMode
                if (mainColor?.contains("#") != true) {
                    mainColor = "#$mainColor"
                }
            }
        }

        if (url == null) {
            return
        }

        if (tappAction != null) {
            additionalParams.add(Triple("tappAction", tappAction, false))
        }
        var params = getQueryFromChaynsProtocol(data, additionalParams)
        var bundle: Bundle? = null
        if (intent.hasExtra("location_settings")) {
            bundle = intent.getBundleExtra("location_settings")
        }

        bundle?.let {

        } ?: run {
            val extras = Bundle()
            extras.putString("INTENT_EXTRA_URL_EXTERN", url)
            extras.putString("INTENT_EXTRA_TITLE", null)
            extras.putString("INTENT_MAIN_COLOR", mainColor)
            extras.putString("INTENT_COLOR_MODE", colorMode.toString())
            extras.putString("INTENT_SITEID", siteId)
            extras.putBoolean("INTENT_LOGIN", true)
            extras.putString("TAPP_ID_URL", null)
            extras.putString("TAPP_ID", tappId)
            extras.putString("TAPP_ADDITIONAL_PARAM", params)
            extras.putBoolean("INTENT_NOPUSHNOTIFICATION", true)
            extras.putBoolean("BUNDLE_SHOW_ANIMATION_IN", false)
            extras.putBoolean("BUNDLE_SHOW_ANIMATION_OUT", false)
            extras.putBoolean("BUNDLE_FORCE_SELECT_LOCATION", true)
            bundle = extras
        }

        chaynsSiteBundle = bundle
        if (navigationManager?.isChaynsLocationFragmentCreated() == true) {
            navigationManager?.showHideChaynsLocationFragment(firstTappId, true)
            onLocationAnimationInStart()
            onLocationAnimationInEnd()
        } else {
            if (TabManager.getINSTANCE().currentTappId != firstTappId) {
                selectFirstTapp()
            }
        }

        processIntentAsync = false

        if (chaynsSiteBundle != null) {
            Handler().postDelayed(object : Runnable {
                override fun run() {
                    createChaynsSiteView(chaynsSiteBundle)
                    chaynsSiteBundle = null
                }
            }, 500)
        }

        setIntent(null)
    }


    private fun handleSelectTappIntent(data: Uri) {
        var params = getQueryFromChaynsProtocol(data, null)
        var text = data.getQueryParameter("InternalName")
        if (text != null) {
            onSelectTabEvent(OnSelectTapEvent(text, params, OnSelectTapEvent.TapEventType.NAME))
            setIntent(null)
            startedWithIntent = true
            return
        }
        text = data.getQueryParameter("ShowName")
        if (text != null) {
            onSelectTabEvent(OnSelectTapEvent(text, params, OnSelectTapEvent.TapEventType.TEXT))
            setIntent(null)
            startedWithIntent = true
            return
        }
        text = data.getQueryParameter("Position")
        if (data.getQueryParameter("Position") != null) {
            onSelectTabEvent(
                OnSelectTapEvent(
                    text,
                    params,
                    OnSelectTapEvent.TapEventType.POSITION
                )
            )
            setIntent(null)
            startedWithIntent = true
            return
        }

        val tappAction = data.getQueryParameter("tappAction")
        if (!TextUtils.isEmpty(tappAction) && tappAction.equals("scan_qr", ignoreCase = true)) {
            Handler().postDelayed(object : Runnable {
                override fun run() {
                    setOpenScannerWithShortcut(true)
                    openSlidingQRScanner()
                    setIntent(null)
                    startedWithIntent = true
                }
            }, 1000)
            return
        }

        var tappID = data.getQueryParameter("TappID")
        if (tappID == null) tappID = data.getQueryParameter("tappId")

        val tappId = tappID
            ?: firstTappId.toString()
        val id = tappId.toIntOrNull()


        id?.let { id ->
            if (SlitteApp.isChaynsApp()) {
                if (params != null && id == firstTappId) {
                    navigationManager?.showHideChaynsLocationFragment(id, true)
                }
            }
            if (SlitteApp.isChaynsApp()) {
                intentTabId = id
                onSelectTabEvent(
                    OnSelectTapEvent(
                        id,
                        params,
                        OnSelectTapEvent.TapEventType.TAPPID,
                        forceSelection = false
                    )
                )
            } else {
                selectTappJavascript(id, params)
            }
            setIntent(null)
            startedWithIntent = true
        }
    }

    private fun handleSelectCCIntent(data: Uri) {
        try {
            queryBuilder = "?tappAction=cc&ccUrl=" + URLEncoder.encode(data.toString(), "UTF-8")
            navigationManager?.let { manager ->
                if (manager.isShowLocation()) {
                    centerIcon?.setImageDrawable(null)
                    externalUrl = null
                }
            }
            onSelectTabEvent(
                OnSelectTapEvent(
                    firstTappId,
                    queryBuilder,
                    OnSelectTapEvent.TapEventType.FIRSTTAPP,
                    forceSelection = false
                )
            )
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    private fun handleQuizIntent(data: Uri) {
        try {
            queryBuilder = "?tappAction=quiz&quizUrl=" + URLEncoder.encode(data.toString(), "UTF-8")
            navigationManager?.let { manager ->
                if (manager.isShowLocation()) {
                    closeChaynsSiteView()
                    centerIcon?.setImageDrawable(null)
                    externalUrl = null
                }
            }
            onSelectTabEvent(
                OnSelectTapEvent(
                    firstTappId,
                    queryBuilder,
                    OnSelectTapEvent.TapEventType.FIRSTTAPP,
                    forceSelection = false
                )
            )
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    private fun handleChaynsDeRedirectIntent(data: Uri) {
        val path = data.path
        val queryParams = data.query
        path?.let {
            // Known paths that map directly to a tapp id
            val pathMap = mapOf(
                "/id" to -2,
                "/inbox" to smartClientTappId,
                "/nearby" to 394940
            )

            val tab = SlitteApp.getMyChaynsBottomNavigationTapps(defaultGroupId).find { item ->
                val tappIdMatch = pathMap[path] == item.tappID
                val urlMatch = item.customUrl?.contains(path, true) == true
                tappIdMatch || urlMatch
            }

            tab?.let { tabTarget ->

                if ((tabTarget.tappID == TabManager.getINSTANCE().currentTappId) && (queryParams == null)) {
                    return
                } else if (tabTarget.tappID == 251441) {
                    if (startIntercomApp(this, queryParams)) {
                        return
                    }
                }

                if (tabTarget.tappID == smartClientTappId) {
                    openDavid3Location(false)
                }

                chaynsDeRedirectAction = Runnable {
                    if (tabTarget.tappID == smartClientTappId) {
                        selectSmartClient(true)
                    } else {
                        onSelectTabEvent(
                            OnSelectTapEvent(
                                tabTarget.tappID,
                                queryParams,
                                OnSelectTapEvent.TapEventType.TAPPID,
                                forceSelection = false
                            )
                        )
                    }

                    chaynsDeRedirectAction = null
                }

                // On first start the action stays pending and is run later
                if (!SlitteActivity.isFirstStart) {
                    chaynsDeRedirectAction?.let {
                        Handler(Looper.getMainLooper()).apply {
                            if (tabTarget.tappID == smartClientTappId) {
                                postDelayed(it, 1000)
                            } else {
                                post(it)
                            }
                        }
                    }
                }
            }
        }
    }

    private fun startCollectingBeacons() {
        if (!SlitteApp.isChaynsApp()) return
        try {
            Log.d(TAG, "start collecting beacons")
            if (BeaconLocationManager.isAllowed()) {
                val trigger = when {
                    isFirstOnResume -> {
                        BeaconLocationRequest.Trigger.COLD_START
                    }
                    BeaconLocationManager.wasScreenTurnedOn() -> {
                        BeaconLocationRequest.Trigger.DISPLAY_ON
                    }
                    else -> {
                        BeaconLocationRequest.Trigger.APP_IN_FOREGROUND
                    }
                }
                BeaconLocationManager.collectBeacons(trigger, 1000)
            }
        } catch (ex: Exception) {
            Log.w(TAG, ex, "error in start collecting beacons")
        }
    }

    private fun getQueryFromChaynsProtocol(
        data: Uri?,
        additionalParams: List<Triple<String, String, Boolean>>?
    ): String? {
        var params: String? = null
        data?.let { uri ->
            try {
                val builder = StringBuilder()
                var addParam = false
                for (queryName in uri.queryParameterNames) {
                    if (queryName.equals("siteId", true) || queryName.equals("tappId", true)) {
                        continue
                    }

                    uri.getQueryParameter(queryName)?.let { queryValue ->
                        builder.append("&")
                        builder.append(queryName)
                        builder.append("=")
                        builder.append(queryValue)
                        addParam = true
                    }
                }
                additionalParams?.forEach { triple ->
                    var paramName = triple.first
                    val paramValue = triple.second
                    val override = triple.third
                    var allow = true
                    if (!override) {
                        allow = !builder.toString().contains(paramName)
                    }
                    if (allow) {
                        builder.append("&")
                        builder.append(paramName)
                        builder.append("=")
                        builder.append(paramValue)
                        addParam = true
                    }
                }

                if (addParam) {
                    params = builder.toString().replaceFirst("&".toRegex(), "?")
                }
            } catch (ex: Exception) {
                Log.e(TAG,"Failed to get parameters",  LogData().add("ex", ex))
            }
        }
        return params
    }

    private fun animateMainLayout() {
        if (SlitteApp.isChaynsApp()) {
            animateMainLayoutPosition()
        } else {
            animateMainLayoutAlpha()
        }
    }

    /** Root view of activity_main_normal, faded in by animateMainLayoutAlpha. */
    private val main_layout: View
        get() = findViewById(R.id.main_layout)

    private fun animateMainLayoutAlpha() {
        val animator = ValueAnimator.ofFloat(0f, 1f)
        animator.duration = 3000
        animator.addUpdateListener { valueAnimator ->
            val value = valueAnimator.animatedValue as Float
            main_layout.scaleX = value
            main_layout.scaleY = value
            main_layout.alpha = value
        }

        runOnUI(Runnable {
            main_layout.alpha = 0f
            animator.start()
        })
    }

    private fun clearWebView(webView: WebView) {

        // The parent is captured first because removeView later detaches the view, after which
        // webView.parent no longer points to it.
        val originalWebViewParent = webView.parent

        val webViewParent: ViewGroup?
        if (originalWebViewParent !is ViewGroup) {
            webViewParent = null
        } else {
            webViewParent = originalWebViewParent
        }

        // Loading a blank page before stopLoading replaces the current page, so its content stops
        // running before timers are paused and the view is destroyed.
        webView.loadUrl("about:blank")

        webView.stopLoading()

        if (webView.handler != null) {
            webView.handler.removeCallbacksAndMessages(null)
        }

        webView.onPause()
        webView.destroyDrawingCache()
        webView.removeAllViews()

        webView.pauseTimers()

        webViewParent?.removeView(webView)

        webView.webChromeClient = null
        webView.webViewClient = null
        webView.tag = null

        webView.clearHistory()
        // The WebView must already be detached from its parent before destroy(), so the removeView
        // above has to stay ahead of this call.
        webView.destroy()
    }

    private fun onWentToBackground() {
        Log.v(TAG, "onWentToBackground")

        // The navigation manager is told about the background switch before the background task
        // starts.
        navigationManager?.onBackground()

        // The thread pool executor lets this task run in parallel with other AsyncTasks rather
        // than queueing behind them on the serial default executor.
        WentToBackgroundTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
    }

    /**
     * Animate the main layout from the bottom (for the sliding panel)
     */
    private fun animateMainLayoutPosition() {

        // The offset is a 56 dp bar plus 30.5 dp, and each part is truncated separately. At
        // density 2 this is 112 + 61 = 173 px; at density 1.5 it is 84 + 45 = 129 px.
        val mNavigationBarHeight = (56.0f * (resources.displayMetrics.density)).toInt()
        val qrOffset = 30.5.toFloat() * (resources.displayMetrics
            .density)

        val animationHeight = mNavigationBarHeight + qrOffset.toInt()
        var objectAnimatorNavigation: ObjectAnimator? = null
        var objectAnimatorSlider: ObjectAnimator? = null

        if (rlBottomNavigationViewContainer != null) {
            objectAnimatorNavigation = ObjectAnimator.ofFloat(
                rlBottomNavigationViewContainer,
                "translationY",
                animationHeight.toFloat(),
                0f
            )

            objectAnimatorNavigation?.addListener(
                SlidingPanelAnimatorListener(
                    rlBottomNavigationViewContainer!!,
                    this@SlitteActivity,
                    objectAnimatorNavigation!!, animationHeight, 500
                )
            )

            objectAnimatorNavigation?.duration = 500
        }

        if (slidingQRScannerLayout != null) {
            objectAnimatorSlider = ObjectAnimator.ofFloat(
                slidingQRScannerLayout,
                "translationY",
                animationHeight.toFloat(),
                0f
            )

            objectAnimatorNavigation?.addListener(object : Animator.AnimatorListener {
                override fun onAnimationStart(animation: Animator) {
                    if (slidingQRScannerLayout != null) {
                        slidingQRScannerLayout!!.alpha = 1f
                    }
                }

                override fun onAnimationEnd(animation: Animator) {

                }

                override fun onAnimationCancel(animation: Animator) {

                }

                override fun onAnimationRepeat(animation: Animator) {

                }
            })

            objectAnimatorSlider?.duration = 500
        }

        // The animators are started on the UI thread; both slide up from animationHeight to 0 over
        // 500 ms.
        runOnUI(MainLayoutRunnable(this, objectAnimatorNavigation, objectAnimatorSlider))
    }

    fun setFragmentContainerMargin(percent: Float) {

        val parameter: RelativeLayout.LayoutParams?

        var layoutParams = rlFragmentContainer?.layoutParams

        val parameterFragment: RelativeLayout.LayoutParams?

        if (layoutParams is RelativeLayout.LayoutParams) {
            parameterFragment = layoutParams
        } else {
            parameterFragment = null
        }

        parameter = parameterFragment

        // Both margins are read from the same dimension resource.
        val bottomNavMargin = resources.getDimension(R.dimen.fragment_bottom_margin_infocenter).toInt()
        val fragmentMargin = resources.getDimension(R.dimen.fragment_bottom_margin_infocenter).toInt()

        var parameterChaynsContent: RelativeLayout.LayoutParams? = null

        if (rlChaynsContent != null) {
            layoutParams = rlChaynsContent?.layoutParams
            val relativeLayoutParams: RelativeLayout.LayoutParams?
            if (layoutParams is RelativeLayout.LayoutParams) {
                relativeLayoutParams = layoutParams
            } else {
                relativeLayoutParams = null
            }

            parameterChaynsContent = relativeLayoutParams
        }

        // Bottom margins are applied only when the panel is at least 95 % open and the sliding
        // scanner is enabled; in every other case they are reset to 0.
        if (percent < 0.95f || SlitteApp.isEnableSlidingQrScanner() != true) {
            parameter?.bottomMargin = 0

            if (parameterChaynsContent != null) {
                parameterChaynsContent.bottomMargin = 0
            }
        } else {
            parameter?.bottomMargin = bottomNavMargin

            if (parameterChaynsContent != null) {
                parameterChaynsContent.bottomMargin = fragmentMargin
            }
        }

        // The params are assigned back to the view so the changed margin causes a new layout pass.
        if (rlFragmentContainer != null) {
            rlFragmentContainer?.layoutParams = parameter
        }

        if (parameterChaynsContent != null && rlChaynsContent != null) {
            rlChaynsContent?.layoutParams = parameterChaynsContent
        }
    }

    private fun setDragView() {

        val size = Point()

        val parameterDrag =
            if (vTouchDrag?.layoutParams is RelativeLayout.LayoutParams) {
                vTouchDrag?.layoutParams as RelativeLayout.LayoutParams
            } else {
                null
            }

        val parameterTopQRContent =
            if (topQRContent?.layoutParams is RelativeLayout.LayoutParams) {
                topQRContent?.layoutParams as RelativeLayout.LayoutParams
            } else {
                null
            }

        val width: Float

        val qrScannerWidthTablet = resources.getDimension(R.dimen.qrscanner_width_tablet).toInt()

        // Get the width and height of the display
        windowManager.defaultDisplay?.getSize(size)

        val widthNew: Int
        val heightNew: Int

        // Check landscape mode
        if (!isLandscape && size.x <= size.y) {
            // In portrait widthNew is the long side and heightNew the short side; otherwise it is
            // the reverse. For 1080x2340 in portrait, widthNew is 2340 and heightNew is 1080, and
            // in landscape widthNew is 1080 and heightNew is 2340.
            widthNew = Math.max(size.y, size.x)
            heightNew = Math.min(size.x, size.y)
        } else {
            widthNew = Math.min(size.y, size.x)
            heightNew = Math.max(size.x, size.y)
        }

        val height: Float

        // Mobile device in portrait mode with a narrow display
        val check1 = !SlitteApp.isTablet && !isLandscape && size.x <= size.y
        val check2 = heightNew <= qrScannerWidthTablet

        // Only when it is a mobile device in portrait mode the no real full screen size is taken
        if (check1 && check2) {
            // The phone portrait panel is not square: it is as wide as the short side and half the
            // long side tall. For 1080x2340 the result is 1080 wide and 1170 tall.
            width = heightNew.toFloat()
            height = 1f * widthNew / 2f
        }
        // Tablets and landscape layouts
        else {
            val percentageWidth: Float = 3f / 4f * widthNew

            if (percentageWidth > qrScannerWidthTablet ||
                heightNew > qrScannerWidthTablet
            ) {
                // The panel is square and capped at the tablet dimension. With 1080x2340 landscape
                // and a 600 px dimension, 3/4 of 1080 is 810, so the side becomes 600.
                width = Math.min(
                    qrScannerWidthTablet.toFloat(),
                    3f / 4f * widthNew
                )
                height = width
            } else {
                width = 3f / 4f * widthNew
                height = width

            }
        }

        parameterTopQRContent?.width = width.toInt()

        // -1 is MATCH_PARENT, so only the height is computed here.
        val params = SlidingUpPanelLayout.LayoutParams(-1, height.toInt())

        if (SlitteApp.isEnableSlidingQrScanner() == true) {
            fakeHandleContainer?.visibility = View.VISIBLE
        } else {
            fakeHandleContainer?.visibility = View.GONE
        }

        // The system display density gives a 30 dp tall drag area 40 dp below the top, for example
        // 60 px and 80 px at density 2.
        parameterDrag?.height = (30 * Resources.getSystem().displayMetrics.density).toInt()

        parameterDrag?.topMargin = (40 * Resources.getSystem().displayMetrics.density).toInt()
        llDrawView?.layoutParams = params
    }

    fun hideChaynsLogo() {
        if (ivChaynsLogo != null && ivChaynsLogo?.visibility != View.GONE) {
            ivChaynsLogo?.visibility = View.GONE
        }

        // The flag is cleared before posting, so repeated calls hide the start icons only once.
        // The first image is still faded on every call while its own flag is set.
        if (isFirstLogoShown) {
            isFirstLogoShown = false

            val firstRelChaynsIconContentLayoutCenter =
                findViewById<ImageView>(R.id.tempIconCenter)

            val firstRelChaynsIconContentLayoutBottom =
                findViewById<ImageView>(R.id.tempIconBottom)

            runOnUiThread(
                HideLogoRunnable(
                    firstRelChaynsIconContentLayoutCenter,
                    firstRelChaynsIconContentLayoutBottom
                )
            )
        }

        hideFirstImage()

        SlitteApp.setActivityRotation(this)

        // Logo hiding marks the end of asynchronous intent processing.
        processIntentAsync = false
    }

    fun setToolbarBackgroundColor(close: Boolean) {
        // Both overloads pass false as the second argument, and this one uses this activity as the
        // target.
        setToolbarBackgroundColor(close, false, this)
    }

    fun setToolbarBackgroundColor(close: Boolean, activity: Activity) {
        setToolbarBackgroundColor(close, false, activity)
    }

    private fun hideFirstImage() {
        if (isFirstImageShown && rlTempBackground != null) {
            // If it is not the chayns app the fading stuff can be ignored
            if (SlitteApp.isChaynsApp) {
                var isDark = false

                if (SlitteApp.isChaynsApp) {
                    // Dark is chosen if either the system dark mode or the location colour mode is
                    // dark.
                    isDark =
                            SlitteApp.isDarkModeOn(instance) || locationColorMode === MODE.DARK

                    if (!isDark) {
                        isDark = if (SlitteApp.isChaynsApp) {
                            false
                        } else {
                            ColorManager.getINSTANCE().mode === MODE.DARK
                        }
                    }
                }

                val barColor: Int = if (isDark) {
                    ContextCompat.getColor(this, R.color.fragment_background_dark_mode)
                } else {
                    ContextCompat.getColor(this, R.color.fragment_background_light_mode)
                }

                // Color animation
                val colorAnimationBackground = ValueAnimator.ofObject(
                    ArgbEvaluator(),
                    Color.TRANSPARENT,
                    barColor
                )

                colorAnimationBackground.duration = 300L

                colorAnimationBackground.addUpdateListener(
                    ColorUpdateListener(this)
                )

                val layoutClickable: LinearLayout? =
                    findViewById(R.id.ll_clickable)

                val layoutPanelContainer: RelativeLayout? =
                    findViewById(R.id.rlPanelContainer)

                // The panel container fades in from alpha 0 to 1. Its listeners are attached only
                // when the container is found, but the animator is started in either case.
                val animatorPanel: ValueAnimator = ValueAnimator.ofFloat(0f, 1f)

                if (layoutPanelContainer != null) {
                    animatorPanel.duration = 300
                    animatorPanel.addUpdateListener(
                        FadeUpdateListener(
                            layoutPanelContainer, this,
                            animatorPanel, 300L, layoutClickable
                        )
                    )
                    animatorPanel.addListener(
                        FadeAnimatorListener(
                            this, animatorPanel, 300L,
                            layoutClickable
                        )
                    )
                }

                colorAnimationBackground.start()
                animatorPanel.start()
            }

            val backgroundFragment = findViewById<View?>(R.id.tempBackground)
            // The first image should fade out
            val firstImageOut: Animation
            firstImageOut = AnimationUtils.loadAnimation(this@SlitteActivity, R.anim.fade_out)

            firstImageOut.duration = 300
            firstImageOut.setAnimationListener(
                FadeOutAnimationListener(this@SlitteActivity)
            )

            runOnUI(object : Runnable {
                override fun run() {
                    backgroundFragment?.startAnimation(
                        firstImageOut
                    )

                    // The flag is cleared on the UI thread at the same moment the fade starts.
                    isFirstImageShown = false
                }
            })
        }
    }

    fun setToolbarBackgroundColor(close: Boolean, checkLocation: Boolean, activity: Activity?) {
        // This does nothing outside the chayns app or before the bottom navigation exists.
        if (SlitteApp.isChaynsApp() && customBottomNavigationView != null) {
            var customBottomNavBarBackgroundColor = ContextCompat.getColor(this, R.color.custom_bootom_nav_bar_background_light_mode)
            var customBottomNavBarInactiveColor = ContextCompat.getColor(this, R.color.custom_bootom_nav_bar_inactive_light_mode)
            var customBottomNavBarBorderColor = ContextCompat.getColor(this, R.color.custom_bootom_nav_bar_border_light_mode)
            var customBottomNavBarBorderColorStart = ContextCompat.getColor(this, R.color.custom_bootom_nav_bar_border_light_mode)

            var customMoreBottomNavBarBackgroundColorStart = ContextCompat.getColor(this, R.color.custom_bootom_nav_bar_background_light_mode)
            var customMoreBottomNavBackgroundColor = ContextCompat.getColor(this, R.color.more_bottom_background_color_light_mode)
            var customMoreBottomNavTextColor = ContextCompat.getColor(this, R.color.more_bottom_text_color_light_mode)
            var customMoreBottomNavBackgroundNameColor = ContextCompat.getColor(this, R.color.more_bottom_text_color_light_mode)
            var customMoreBottomNavBackgroundDotColor = ContextCompat.getColor(this, R.color.more_bottom_background_name_color_light_mode)
            var customMoreBottomNavBackgroundColorEnd = ContextCompat.getColor(this, R.color.custom_bootom_nav_bar_inactive_light_mode)
            val isDarkModeOn = SlitteApp.isDarkModeOn(activity ?: this)
            // When checkLocation is false, the location counts as ready.
            val isLocationReady = !checkLocation || isChaynsSiteViewCreated
            // true when the bar keeps its current color mode, so the animation starts at the target color
            var isColorModeUnchanged = false
            // Device dark mode always selects the dark palette. Otherwise light is used when
            // closing, when the site is not dark, or when the location view is not ready yet.
            if (!isDarkModeOn && (close || chaynsSiteColorMode != ColorManager.MODE.DARK || !isLocationReady)) {
                if (locationColorMode == ColorManager.MODE.LIGHT) {
                    isColorModeUnchanged = true
                } else {
                    // On a switch from dark to light, the start colors come from the dark palette
                    // so the transition begins at the old look.
                    customMoreBottomNavBarBackgroundColorStart =  ContextCompat.getColor(this,  R.color.custom_bootom_nav_bar_background_dark_mode)
                    customBottomNavBarBorderColorStart =  ContextCompat.getColor(this,  R.color.custom_bootom_nav_bar_border_dark_mode)
                    customMoreBottomNavBackgroundNameColor =  ContextCompat.getColor(this,  R.color.more_bottom_background_color_dark_mode)
                }
                // This must be assigned after the comparison above, so the next call can tell
                // whether the mode changed.
                locationColorMode = ColorManager.MODE.LIGHT
                CustomToast.setNewColor()
            } else {
                if (locationColorMode == ColorManager.MODE.DARK) {
                    isColorModeUnchanged = true
                }
                locationColorMode = ColorManager.MODE.DARK
                CustomToast.setNewColor()
                customBottomNavBarBackgroundColor =  ContextCompat.getColor(this,  R.color.custom_bootom_nav_bar_background_dark_mode)
                customBottomNavBarInactiveColor =  ContextCompat.getColor(this,  R.color.custom_bootom_nav_bar_inactive_dark_mode)
                customBottomNavBarBorderColor =  ContextCompat.getColor(this,  R.color.custom_bootom_nav_bar_border_dark_mode)
                customMoreBottomNavBackgroundColor =  ContextCompat.getColor(this,  R.color.more_bottom_background_color_dark_mode)
                customMoreBottomNavTextColor =  ContextCompat.getColor(this,  R.color.more_bottom_text_color_dark_mode)
                customMoreBottomNavBackgroundDotColor =  ContextCompat.getColor(this,  R.color.more_bottom_background_name_color_dark_mode)
                customMoreBottomNavBackgroundColorEnd =  ContextCompat.getColor(this,  R.color.custom_bootom_nav_bar_inactive_dark_mode)
            }

            // The animation runs from the previous mode's border color to the new one. When the
            // mode is unchanged, start and end are equal, so the bar is repainted without a
            // visible transition.
            val animator = ValueAnimator.ofObject(ArgbEvaluator(), if (isColorModeUnchanged) customBottomNavBarBorderColor else customBottomNavBarBorderColorStart, customBottomNavBarBorderColor)
            animator.duration = resources.getInteger(R.integer.navigation_animation_duration).toLong()
            // Both views receive the same interpolated color on every frame.
            animator.addUpdateListener { valueAnimator -> rlBottomNavigationView?.setBackgroundColor(valueAnimator.animatedValue as Int)
                rlBottomNavigationViewContainer?.setBackgroundColor(valueAnimator.animatedValue as Int) }
            runOnUI(ApplyBottomBarColors(this, findViewById<View>(R.id.tempBackground), isColorModeUnchanged, customMoreBottomNavBackgroundColor, customMoreBottomNavTextColor, customMoreBottomNavBackgroundDotColor, customMoreBottomNavBackgroundColorEnd, customMoreBottomNavBackgroundNameColor, customBottomNavBarBackgroundColor, customBottomNavBarInactiveColor, customMoreBottomNavBarBackgroundColorStart, animator))
        }
    }

    /**
     * Only an exact match on a plain ColorDrawable counts. A null view or any other drawable gives
     * false.
     */
    internal fun isCurrentBackgroundColor(view: View?, color: Int): Boolean {
        val currentBackground = view?.background
        if (currentBackground is ColorDrawable) {
            val colorDrawable = currentBackground as ColorDrawable?
            return colorDrawable!!.color == color
        }
        return false
    }

    fun setChaynsLocationColors(invalidate: Boolean = true) {
        navigationManager?.chaynsLocationFragment?.let { chaynsLocationFragment ->

            if(!chaynsLocationFragment.isStickyLocation) {
                chaynsLocationFragment.webView?.setBackgroundColor(getTappBackground(chaynsSiteColorMode
                        ?: ColorManager.MODE.LIGHT, chaynsSiteViewColor))
                if (invalidate) chaynsLocationFragment.webView?.invalidate()
            }
            chaynsLocationFragment.colorMode = chaynsSiteColorMode
            chaynsLocationFragment.chaynsSiteMainColor = chaynsSiteViewColor
        }
    }

    private fun setStatusBarColor(isClosing: Boolean = false) {
        // Once the first image is shown, the status bar is left as is and centerIcon is not hidden
        // either.
        if (isFirstImageShown) {
            return
        }
        if (SlitteApp.isChaynsApp()) {
            // This is null when there is no bottom navigation or no item at the current index.
            val customTab = if (customBottomNavigationView != null) customBottomNavigationView!!
                    .getMenuItemAt(customBottomNavigationView!!.currentTabIndex)
                    ?.tab
            else
                null
            val isDarkMode = (SlitteApp.isChaynsApp() && (SlitteApp.isDarkModeOn(this) || locationColorMode == ColorManager.MODE.DARK)) ||
                    (!SlitteApp.isChaynsApp() && ColorManager.getINSTANCE().mode == ColorManager.MODE.DARK)

            // Site colors reach the status bar only when not closing, the site view is visible,
            // its mode is known, a tab is selected, and neither the selected tab nor the visible
            // content is the smart client.
            if (!isClosing && isChaynsSiteViewVisible && chaynsSiteColorMode != null && customTab != null && customTab.tappID != smartClientTappId && !isSmartClientVisible) {
                SlitteApp.setStatusBarColor(this, getTappBackground(chaynsSiteColorMode!!, chaynsSiteViewColor))
                val colorMode = navigationManager?.chaynsLocationFragment?.colorMode
                SlitteApp.setStatusBarTextColor(this, colorMode == ColorManager.MODE.DARK)
            } else {
                if (isDarkMode) {
                    // 0 is a fully transparent ARGB color.
                    SlitteApp.setStatusBarColor(this, 0)
                } else {
                    if (customBottomNavigationView?.getMenuItemAt(customBottomNavigationView?.currentTabIndex ?: -1) != null) {
                        SlitteApp.setStatusBarColor(this, 0)
                    } else {
                        SlitteApp.setStatusBarColor(this, 0)
                    }
                }
                SlitteApp.setStatusBarTextColor(this, isDarkMode)
            }
        } else {
            SlitteApp.setStatusBarColor(this, ColorManager.getINSTANCE().tappBackground)
            SlitteApp.setStatusBarTextColor(this, ColorManager.getINSTANCE().mode == ColorManager.MODE.DARK)
        }

        centerIcon?.visibility = View.GONE
    }

    internal fun setBackgroundColor(mode: String?) {
        setBackgroundColor(mode, true)
    }

    private fun setBackgroundColor(mode: String?, isChangingFragments: Boolean) {
        if (mode != null) {
            Log.v(TAG, "setBackgroundColor -> $mode")
        } else {
            Log.v(TAG, "setBackgroundColor -> null")
            // A null mode leaves chaynsSiteColorMode unchanged.
            return
        }

        var colorMode: ColorManager.MODE
        // "1" maps to dark and "2" to pure. Any other value maps to light.
        when (mode) {
            "1" -> colorMode = ColorManager.MODE.DARK
            "2" -> colorMode = ColorManager.MODE.PURE
            else -> colorMode = ColorManager.MODE.LIGHT
        }
        chaynsSiteColorMode = colorMode

        if (SlitteApp.isChaynsApp() && isChangingFragments) {
            // The location readiness check is skipped here, since the mode was just set from the
            // site.
            setToolbarBackgroundColor(false, false, this)
        }
    }

    internal fun getTappBackground(colorMode: ColorManager.MODE, mainColor: String?): Int {
        // Without a main color the background is plain white, whatever the mode.
        if (mainColor == null) {
            return Color.WHITE
        }
        var backgroundColor = 0
        var alpha = 0f
        when (colorMode) {
            ColorManager.MODE.DARK -> {
                alpha = 0.1f
                backgroundColor = ColorManager.COLORS.BACKGROUND10.color
            }
            ColorManager.MODE.LIGHT -> {
                alpha = 0.07f
                backgroundColor = ColorManager.COLORS.WHITE.color
            }
            // PURE keeps alpha at 0 over white, unlike the tinted DARK and LIGHT modes.
            ColorManager.MODE.PURE -> backgroundColor = ColorManager.COLORS.WHITE.color
        }

        try {
            // Color.parseColor throws on a string it cannot read. The fallback blends white
            // instead of the site color, using the same alpha and base.
            return ColorManager.getINSTANCE().calculateColor(alpha, Color.parseColor(mainColor), backgroundColor)
        } catch (e: Exception) {
            e.printStackTrace()
            return ColorManager.getINSTANCE().calculateColor(alpha, Color.WHITE, backgroundColor)
        }
    }

    // Calculate the optimal values for bitmaps to save memory
    private fun calculateInSampleSize(options: BitmapFactory.Options, reqWidth: Int, reqHeight: Int): Int {
        // Raw height and width of image
        val height = options.outHeight
        val width = options.outWidth
        var inSampleSize = 1

        // Worked example: a 4000x3000 image requested at 1000x750 gives halves of 2000x1500. One
        // pass doubles the factor to 2, then 2000/2 = 1000 is not > 1000, so the result is 2. The
        // decoded size never drops below the request, and the factor stays a power of two.
        if (height > reqHeight || width > reqWidth) {
            val halfHeight = height / 2
            val halfWidth = width / 2

            // Calculate the largest inSampleSize value that is a power of 2 and keeps both
            // height and width larger than the requested height and width.
            while (halfHeight / inSampleSize > reqHeight && halfWidth / inSampleSize > reqWidth) {
                inSampleSize *= 2
            }
        }

        return inSampleSize
    }

    // Set the optimal values for bitmaps, based on the size the Bitmap is displayed in
    private fun decodeSampledBitmap(fileName: String, reqWidth: Int, reqHeight: Int): Bitmap? {
        try {
            // First decode with inJustDecodeBounds=true to check dimensions
            val options = BitmapFactory.Options()
            options.inJustDecodeBounds = true
            // With inJustDecodeBounds set, this returns no bitmap and only fills outWidth and
            // outHeight. An undecodable file leaves them at -1, which yields a factor of 1.
            BitmapFactory.decodeFile(fileName, options)

            // Calculate inSampleSize
            options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight)

            // Decode bitmap with inSampleSize set
            options.inJustDecodeBounds = false
            return BitmapFactory.decodeFile(fileName, options)
        } catch (e: Exception) {
            Log.e(TAG, e, "decodeSampledBitmap")
        }

        return null
    }

    private fun setContainerBackground() {
        // The chayns app does not use the container background or overlay.
        if (SlitteApp.isChaynsApp()) {
            return
        }
        val locationSettings = SettingsManager.getINSTANCE().locationSettings
        val ivContainerBg = findViewById<ImageView>(R.id.ivContainerBg)
        val vContainerOverlay = findViewById<View>(R.id.vContainerOverlay)

        val backgroundColor =
                if (locationSettings?.design?.backgroundColor != null) Color.parseColor(locationSettings.design.backgroundColor) else 0
        val opacity =
                locationSettings?.design?.canvasOpacity ?: 1.0f
        // A configured color that parses to 0 is treated the same as none and falls through to the
        // background image.
        if (backgroundColor != 0) {
            // set background color
            runOnUiThread {
                ivContainerBg?.setImageDrawable(null)
                rlMainContent?.setBackgroundColor(backgroundColor)
            }
        } else {
            // set background image
            val bgImage = File(FileManager.getImagePath(SlitteApp.getAppContext(),
                    FileManager.eImageTypes.BackgroundImage, "app_background.png"))
            if (bgImage.exists()) {
                var myBitmap: Bitmap? = null

                val options = BitmapFactory.Options()
                options.inJustDecodeBounds = true
                BitmapFactory.decodeFile(bgImage.path, options)

                val imageWidth = options.outWidth
                val imageHeight = options.outHeight

                // The requested size is the image's own size, so calculateInSampleSize returns 1
                // here and the file decodes at full resolution.
                myBitmap = decodeSampledBitmap(bgImage.absolutePath, imageWidth, imageHeight)
                myBitmap?.let {
                    val drawable = BitmapDrawable(resources, it)
                    runOnUiThread(SetContainerBackgroundImage(ivContainerBg, drawable))
                }
            }
        }

        val colorOverlay = if (SettingsManager.getINSTANCE().themeMode == ColorManager.MODE.DARK) {
            ColorManager.getINSTANCE().toolbar
        } else {
            Color.parseColor("#FFF9F9F9")
        }

        // An opacity of -1 or less uses the tapp background instead of the tinted overlay.
        val containerOverlayColor = if (opacity > -1) getColorWithAlpha(colorOverlay, opacity) else ColorManager.getINSTANCE().tappBackground
        runOnUiThread(SetContainerOverlayColor(vContainerOverlay, containerOverlayColor))

    }

    fun setBottomNavigationBarColor() {
        var mode: ColorManager.MODE = SettingsManager.getINSTANCE().themeMode
        // A "PREF_DARK_MODE_TEST" entry, when present, overrides the theme mode from the settings
        // for the bottom bar colors.
        if (Preferences.exists(SlitteApp.appContext, "PREF_DARK_MODE_TEST")) {
            mode = when (Preferences.getPreference(SlitteApp.appContext, "PREF_DARK_MODE_TEST", false)) {
                true -> ColorManager.MODE.DARK
                else -> ColorManager.MODE.LIGHT
            }
        }
        val checkedColor: Int
        val uncheckedColor: Int

        // In the chayns app, checked and unchecked items are both white and the sliding panel
        // color is left unchanged.
        if (SlitteApp.isChaynsApp()) {
            checkedColor = Color.parseColor("#ffffff")
            uncheckedColor = Color.parseColor("#ffffff")
        } else {
            // Without a ColorManager instance the method returns before any tint is applied.
            val theme = ColorManager.getINSTANCE() ?: return
            val backgroundColor: Int
            val slidingColor: Int
            if (mode != ColorManager.MODE.DARK) {
                backgroundColor = Color.parseColor("#FFF9F9F9")
                slidingColor = ContextCompat.getColor(this, R.color.custom_bootom_nav_bar_inactive_dark_mode)
                checkedColor = theme.dialogButtonBackgroundActive
                uncheckedColor = Color.parseColor(if (SlitteApp.isHighTextContrastEnabled) "#000000" else "#aaaaaa")
            } else {
                backgroundColor = theme.toolbar
                slidingColor = ContextCompat.getColor(this, R.color.custom_bootom_nav_bar_inactive_light_mode)
                checkedColor = theme.bodyText
                uncheckedColor = if (SlitteApp.isHighTextContrastEnabled) {
                    Color.parseColor("#ffffff")
                } else {
                    Color.parseColor("#818181")
                }
            }

            // The bottom bar background is set in the callback, once the panel has taken its
            // sliding color.
            slidingQRScannerLayout?.setSlidingColor(backgroundColor, slidingColor, locationColorMode, Callback<Void> { bottomNavigationView?.setBackgroundColor(backgroundColor) })
        }

        // ColorStateList uses the first state set that matches, so state_checked must stay first.
        // Every other item, including disabled ones, gets uncheckedColor.
        val states = arrayOf(
                intArrayOf(android.R.attr.state_checked),
                intArrayOf(android.R.attr.state_enabled),
                intArrayOf(-android.R.attr.state_checked),
                intArrayOf(-android.R.attr.state_enabled)
        )
        val colors = intArrayOf(
                checkedColor,
                uncheckedColor,
                uncheckedColor,
                uncheckedColor

        )
        val myList = ColorStateList(states, colors)
        bottomNavigationView?.itemIconTintList = myList
        bottomNavigationView?.itemTextColor = myList
    }

    /**
     * Scales the color's existing alpha and keeps RGB. For example, alpha 255 with ratio 0.5 gives
     * 127.5, which rounds to 128 (0x80).
     */
    private fun getColorWithAlpha(color: Int, ratio: Float): Int {
        val alpha = (Color.alpha(color) * ratio).roundToInt()
        val r: Int = Color.red(color)
        val g: Int = Color.green(color)
        val b: Int = Color.blue(color)
        val newColor = Color.argb(alpha, r, g, b)
        return newColor
    }

    fun createChaynsSiteView(bundle: Bundle?) {
        Log.v(TAG, "createChaynsSiteView")
        if (bundle == null) return

        // If activity is paused, do not put any fragments in.
        if (activityPaused) {
            Log.v(TAG, "Opted out of createChaynsSiteView() because activity is paused.")
            return
        }
        // A bundle without an external URL is ignored before any field is changed.
        if (bundle.getString("INTENT_EXTRA_URL_EXTERN") == null) return
        lastBundle = bundle
        ChaynsScreenRecordingFactory.getInstance().setCurrentChaynsLocationWebview(bundle)
        externalUrl = bundle.getString("INTENT_EXTRA_URL_EXTERN")
        additionParam = bundle.getString("TAPP_ADDITIONAL_PARAM")
        if (navigationManager?.isChaynsLocationFragmentCreated() == true) {
            // Counts as a different location when no site id is stored yet or the ids differ.
            // Reopening the same site turns off the in-animation.
            differentLocation = if (!TextUtils.isEmpty(currentSiteId)) {
                currentSiteId != bundle.getString("INTENT_SITEID")
            } else true
            if (!differentLocation) {
                bundle.putBoolean("BUNDLE_SHOW_ANIMATION_IN", false)
            }
        }
        showLocationOutAnimation = bundle.getBoolean("BUNDLE_SHOW_ANIMATION_OUT", true)
        currentSiteId = bundle.getString("INTENT_SITEID")
        _colorMode = bundle.getString("INTENT_COLOR_MODE")
        chaynsSiteViewColor = bundle.getString("INTENT_MAIN_COLOR")
        // True for every tapp except the smart client tapp.
        val isMainLocation = bundle.getInt("INTENT_FRAGMENT_TAPPID") != smartClientTappId
        val myChaynsPushData = MyChaynsPushManager.getINSTANCE().getMyChaynsPushData(currentSiteId)
        // Colors from the bundle are used only when both color and mode are present. Otherwise
        // they come from push data, a design request or the app theme.
        if (chaynsSiteViewColor == null || _colorMode == null) {
            if (isMainLocation) {
                if (myChaynsPushData != null) {
                    chaynsSiteViewColor = "#" + myChaynsPushData.color
                    bundle.putString("INTENT_MAIN_COLOR", chaynsSiteViewColor)
                    setBackgroundColor(myChaynsPushData.colorMode.toString(), isMainLocation)
                } else {
                    if (SlitteApp.isChaynsApp()) sendChaynsSiteDesignRequest(currentSiteId) else {
                        chaynsSiteColorMode = ColorManager.getINSTANCE().mode
                        val colorInt = ColorManager.getINSTANCE().getColor(1f)
                        try {
                            // The mask drops the alpha byte and %06X zero-pads to six digits, so
                            // 0xFF0000FF becomes "#0000FF".
                            chaynsSiteViewColor = String.format("#%06X", 0xFFFFFF and colorInt)
                            setBackgroundColor(chaynsSiteColorMode?.ordinal.toString(), isMainLocation)
                            bundle.putString("INTENT_MAIN_COLOR", chaynsSiteViewColor)
                        } catch (e: Exception) {
                            Log.e(TAG, e, "createChaynsSiteView: String.format")
                        }
                    }
                }
            } else {
                chaynsSiteColorMode = ColorManager.MODE.LIGHT
                setBackgroundColor(_colorMode, isMainLocation)
            }
        } else {
            chaynsSiteColorMode = ColorManager.MODE.LIGHT
            setBackgroundColor(_colorMode, isMainLocation)
        }
        WebDialog.getInstance().setWebViewDialogServerUrl()
        // Saves whether the no-sites view was showing before it is hidden on the next line.
        checkTutorial = showNoSitesView
        setShowNoSitesView(false, true)

        noPushNotification = bundle.getBoolean("INTENT_NOPUSHNOTIFICATION")
        login = bundle.getBoolean("INTENT_LOGIN")
        forceSelectLocation = bundle.getBoolean("BUNDLE_FORCE_SELECT_LOCATION")
        headers = java.util.HashMap()
        // Throws if no LoginManager instance exists.
        val loginManager = LoginManager.getInstance()!!
        val webtoken = loginManager.webToken
        if (headers != null) {
            if (webtoken != null) {
                headers!!["Authorization"] = "Bearer $webtoken"
            }
            headers!!["X-mychanys"] = "" + StaticMethods.getVersionCode(SlitteApp.appContext)
            headers!!["chayns-login"] = if (login) "1" else "0"
        }
        // The URL is read again, and a null value returns before the fragment is shown.
        externalUrl = bundle.getString("INTENT_EXTRA_URL_EXTERN")
        if (externalUrl == null) return
        bundle.putBoolean("INTENT_ASYNC_LOAD_URL", true)
        Log.v(TAG, "Opening location")
        handleLocationFragment(bundle)
        // Push is enabled automatically only for logged-in opens that don't opt out and have no
        // existing push entry for this site.
        if (login && !noPushNotification && !MyChaynsPushManager.getINSTANCE().isMyChaynsPushExist(currentSiteId)) {
            val pushContents = MyChaynsPushContents()
            pushContents.isEnabled = true
            pushContents.siteId = currentSiteId
            val enableMychaynsPush = MyChaynsPushData(pushContents)
            MyChaynsPushManager.getINSTANCE().addMyChaynsPushContents(enableMychaynsPush, null)
        }
    }

    /**
     * While the activity is paused, the bundle is kept for the next resume, and a later call
     * replaces the kept one. A handled call clears it.
     */
    private fun handleLocationFragment(bundle: Bundle) {
        // If activity is paused, save the bundle for the next resume.
        if (activityPaused) {
            Log.v(TAG, "Opted out of handleLocationFragment() because activity is paused")
            createChaynsSiteOnNextResumeBundle = bundle
            return
        }
        createChaynsSiteOnNextResumeBundle = null
        // Writes externalUrl back so the fragment runnable reads the same URL that was stored on
        // the activity.
        bundle.putString("INTENT_EXTRA_URL_EXTERN", externalUrl)
        val showStickyNote = bundle.getBoolean("BUNDLE_STICKY_LOCATION", false)
        runOnUiThread(LocationFragmentRunnable(this, showStickyNote, bundle))
    }

    /**
     * Runs only when logged in. An existing smart client fragment is shown again instead of being
     * recreated.
     */
    private fun openDavid3Location(show: Boolean = true, folderId: String? = null, params: String? = null) {
        val loginManager = LoginManager.getInstance()
        if (loginManager != null && loginManager.isLoggedIn) {
            val tappId = smartClientTappId
            val davidFragment = navigationManager?.getFragmentById(tappId)
            if (davidFragment != null) {
                navigationManager?.showHideChaynsLocationFragment(tappId, true)
                onLocationAnimationInEnd()
            } else {
                val bundle = Bundle()
                bundle.putString("INTENT_EXTRA_TITLE", null)
                bundle.putBoolean("INTENT_NOPUSHNOTIFICATION", true)
                bundle.putBoolean("INTENT_LOGIN", true)
                bundle.putString("TAPP_ID", null)
                bundle.putBoolean("BUNDLE_SHOW_ANIMATION_IN", false)
                bundle.putBoolean("BUNDLE_SHOW_ANIMATION_OUT", false)
                bundle.putBoolean("BUNDLE_FORCE_SELECT_LOCATION", true)
                bundle.putBoolean("BUNDLE_STICKY_LOCATION", true)
                bundle.putString("INTENT_SITEID", "77892-10814")
                bundle.putInt("INTENT_FRAGMENT_TAPPID", tappId)
                // A local copy, so the field does not get the server appended again on every call.
                val smartClientTappUrl = this@SlitteActivity.smartClientTappUrl + SlitteApp.defaultServer
                var folderPath = ""
                var sParams = ""
                val url = smartClientTappUrl
                if (url != null) {
                    if (!TextUtils.isEmpty(params)) {
                        // The parameters are joined with "?" or "&" depending on whether the URL
                        // already has a query. For example, ".../tapp" with "id=5" gives "?id=5".
                        sParams = (if (!url.contains("?")) "?" else "&") + params
                    }
                    // The folder path is only added when the url has no query yet
                    if (!TextUtils.isEmpty(folderId) && !url.contains("?")) {
                        // Adds a slash only when one is missing, so ".../tapp" with folder "7"
                        // becomes ".../tapp/folders/7".
                        if (!url.endsWith("/")) folderPath = "/"
                        folderPath = folderPath + "folders/" + folderId
                    }
                }
                bundle.putString("INTENT_EXTRA_URL_EXTERN", smartClientTappUrl + folderPath + sParams)
                createChaynsSiteView(bundle)
                runOnUiThread { selectSmartClient() }
            }
        }
    }
    private fun handleOpenEmail(intent: Intent) {
        val mailId: String? = intent.getStringExtra(ChaynsFirebaseMessagingService.NOTIFICATION_EMAIL_ID)
        val siteId: String? = intent.getStringExtra(ChaynsFirebaseMessagingService.NOTIFICATION_SERVER_SITEID)
        val folderId: String? = intent.getStringExtra(ChaynsFirebaseMessagingService.NOTIFICATION_FOLDER_ID)
        // The extras are read before the intent is cleared, so a later getIntent() doesn't return
        // these notification extras again.
        setIntent(null)
        if (mailId != null && siteId != null && folderId != null) {
            // All three ids are required. Otherwise nothing is opened.
            Handler().postDelayed({ openEmail(siteId, folderId, mailId, null) }, 200)
        }
    }

    fun openEmail(siteId: String, folderId: String?, mailId: String?, type: String?) {
        LoginManager.getInstance()?.personID
        // smartClientTappUrl must be non-null here, or the !! throws. Afterwards it always ends
        // with "/".
        if (!smartClientTappUrl!!.endsWith("/")) {
            smartClientTappUrl = smartClientTappUrl + "/"
        }
        var emailUrl = "https://smartclient.example/smart-client/" + siteId + "/folders/" + folderId
        emailUrl = emailUrl + "?id=" + mailId
        val smartClientFragment: Fragment? = navigationManager?.getFragmentById(smartClientTappId)
        // If a smart client fragment exists, the mail goes to its web view. Otherwise the smart
        // client location is opened with the folder and an "id=" parameter.
        if (smartClientFragment is ChaynsLocationFragment) {
            runOnUiThread {
                val webView: ChaynsLocationWebView? = smartClientFragment.webView
                if (webView != null) {
                    val mailActionCallback = webView.mailActionCallback
                    // A registered mail action callback takes precedence over loading the URL.
                    if (mailActionCallback != null) {
                        val map = HashMap<String, Any>()
                        map["mailPush"] = EmailActionObject(siteId, mailId, folderId, type)
                        mailActionCallback.callback(map)
                    } else {
                        val map = HashMap<String, String>()
                        if (LoginManager.getInstance()?.webToken != null) {
                            map["Authorization"] = "Bearer " + LoginManager.getInstance()?.webToken
                        }
                        map["X-mychanys"] = "" + StaticMethods.getVersionCode(this@SlitteActivity)
                        webView.loadUrl(emailUrl, map)
                    }
                }
                // Switches to the smart client tab only when it isn't already visible.
                if (!isSmartClientVisible) {
                    selectSmartClient()
                }
            }
        } else {
            openDavid3Location(folderId = folderId, params = "id=$mailId")
        }
    }

    /**
     * The getter reads from the navigation manager, while the setter only stores
     * chaynsSiteViewCreated, so a set value isn't returned by get.
     */
    var isChaynsSiteViewCreated: Boolean
        get() = navigationManager?.isChaynsLocationFragmentCreated() ?: false
        set(created) {
            chaynsSiteViewCreated = created
        }

    fun onLocationAnimationInStart() {
        val chaynsLocationFragment = navigationManager?.chaynsLocationFragment
        if (chaynsLocationFragment != null && chaynsLocationFragment.isStickyLocation) {
        } else {
            centerIcon = navigationManager?.chaynsLocationFragment?.centerIcon
            centerIcon?.visibility = View.VISIBLE
        }
        getChaynsViewIcon(currentSiteId)
        chaynsSiteViewCreated = true
        // After 10 seconds the center icon and progress bar are hidden, whether or not loading has
        // finished.
        Handler(Looper.getMainLooper()).postDelayed({
            centerIcon?.visibility = View.GONE
            pbChaynsWebview?.visibility = View.GONE
        }, 10000)
    }

    fun onLocationAnimationOutStart() {
        // Cleared as soon as the out animation starts, not when it ends.
        chaynsSiteViewCreated = false
    }

    fun onLocationAnimationInEnd() {
        runOnUiThread(SlitteActivityLocationAnimationInEndRunnable(this))
    }

    fun onLocationAnimationOutEnd() {
        setSelectedTabItem(TabManager.getINSTANCE().currentTappId)
        // Posting defers the runnable until the content layout has handled its pending work.
        rlChaynsContent?.post(LocationAnimationOutEndRunnable(this))

        val currentFragment = navigationManager?.currentFragment
        // The current web view is resumed once the location has animated out.
        if (currentFragment is NewURLFragment) {
            currentFragment.webView?.onResume()
        }
    }

    fun setChaynsWebviewSettings() {
        // Without a web view in the location fragment nothing below runs, so the clients, the
        // download listener and the location colours all stay unset.
        navigationManager?.chaynsLocationFragment?.webView ?: return

        navigationManager?.chaynsLocationFragment?.webView?.setWebViewClient(MyWebViewClient())
        navigationManager?.chaynsLocationFragment?.webView?.setWebChromeClient(ChaynsLocationWebChromeClient())
        navigationManager?.chaynsLocationFragment?.webView?.setDownloadListener { url, userAgent, contentDisposition, mimeType, contentLength ->
            if (url.startsWith("blob:")) {
                return@setDownloadListener
            }
            val i = Intent(Intent.ACTION_VIEW)
            i.data = Uri.parse(url)
            startActivity(i)
        }

        setChaynsLocationColors()
    }

    private fun setupChaynsSiteAnimations() {
        chaynsSiteViewInAnimation = AnimationUtils.loadAnimation(this, R.anim.chaynssite_scale_up)
        chaynsSiteViewInAnimation?.interpolator = DecelerateInterpolator()
        chaynsSiteViewInAnimation?.setAnimationListener(SlitteActivitySetupChaynsSiteAnimationListener(this))
    }

    val isChaynsSiteView: Boolean
        get() = navigationManager != null && navigationManager!!.isChaynsLocationFragmentCreated

    /**
     * The default is read at call time, so a bare call reloads whatever tapp is current then.
     */
    fun forceReloadTapp(tappId: Int = SlitteApp.currentTappId) {
        if (SlitteApp.isChaynsApp()) {
            val frag = navigationManager?.getFragmentById(tappId)
            if (frag is NewURLFragment) {
                val webview = frag.webView ?: return
                val tab = frag.tab
                // For tapp 251441, if startIntercomApp reports true the reload is skipped and that
                // app is shown instead.
                if (tab != null && tab.tappID == 251441 && startIntercomApp(this)) {
                    return
                }
                if (SlitteApp.isChaynsApp()) {
                    webview.checkReload()
                    // The fragment is brought to front only when the reloaded tapp is the current
                    // one, so reloading a background tapp does not switch the view.
                    if (tappId == SlitteApp.currentTappId) {
                        navigationManager?.showFragment(frag)
                    }
                } else {
                    val tappID = TabManager.getINSTANCE().currentTappId
                    val tappUrlParam = SlitteApp.getTappURLParam(tappID)
                    val script = ":window.chayns.selectTapp({\"id\":$tappID}, \"$tappUrlParam\")"
                    webview.evaluateJavascript(script, null)
                }
            }
        } else {
            val local = navigationManager?.chaynsLocationFragment
            local?.webView?.reload()
        }
    }

    fun checkChaynsSiteView(tabID: Int, itemId: Int) {
        if (tabID != firstTappId) {
            showHideChaynsSiteView(false)
            customBottomNavigationView?.setSelectionIndex(0)
            setStatusBarColor()
            return
        }
        // Tapping the first tapp again while the location is shown closes the scanner if it is
        // expanded or searching, and otherwise closes the site view.
        if (itemId == firstTappId && navigationManager != null && navigationManager!!.isShowLocation) {
            if (slidingQRScannerLayout?.panelState != SlidingUpPanelLayout.PanelState.EXPANDED
                    && slidingQRScannerLayout?.panelState != SlidingUpPanelLayout.PanelState.SEARCH) {
                closeChaynsSiteView()
            } else {
                closeSlidingQRScanner()
            }
            customBottomNavigationView?.setSelectionIndex(0)
            return
        }

        showHideChaynsSiteView(true)

        // Local copies let the mutable properties be smart-cast; the status bar colour changes
        // only when both are known, while the text colour is always set and is dark only for
        // MODE.DARK.
        val colorMode = chaynsSiteColorMode
        val color = chaynsSiteViewColor
        if (colorMode != null && color != null) {
            SlitteApp.setStatusBarColor(this, getTappBackground(colorMode, color))
        }
        SlitteApp.setStatusBarTextColor(this, colorMode != null && colorMode == ColorManager.MODE.DARK)
    }

    private fun sendChaynsSiteDesignRequest(siteId: String?) {
        val url = "https://service.app.example/redirect/v0.5/$siteId/locationsettings/raw?fields=design,color,colormode"
        val request: Request = Request.Builder()
                .url(url)
                .header("User-Agent", SlitteApp.userAgent)
                .header("Accept", "application/json")
                .header("Content-Type", "application/json")
                .header("Connection", "Keep-Alive")
                .header("Keep-Alive", "timeout=10")
                .build()
        // The request runs asynchronously, so its result reaches mDesignRequestCallback on an
        // OkHttp thread rather than the UI thread.
        mOkChaynsSiteDesignClient.newCall(request).enqueue(mDesignRequestCallback)
    }

    fun handleWebViewOnShowFileChooser(filePathCallback: ValueCallback<Array<Uri>>?,
                                       fileChooserParams: WebChromeClient.FileChooserParams) {
        // The permission prompt is shown on the Intercom thread activity when one exists,
        // otherwise on this activity.
        val activity: Activity = IntercomThreadActivity.getInstance() ?: this
        PermissionManager.checkPermission(activity, PermissionManager.PERMISSIONS.PHOTO,
                SlitteActivityFileChooserPermissionCallback(this, activity, filePathCallback, fileChooserParams))
    }

    fun closeChaynsSiteView() {
        if (!SlitteApp.isChaynsApp()) {
            return
        }
        // Posted to the UI thread so this can be called from any thread.
        runOnUI(Runnable {
            customBottomNavigationView?.setSelectionIndex(0)
            navigationManager?.closeChaynsLocation(SlitteActivity.firstTappId)
        })
    }

    fun selectSmartClient(addToHistory: Boolean = true) {
        // When the smart client is already visible and has a URL, it is only reloaded with the
        // added params; history, tab selection and status bar stay untouched.
        if (isSmartClientVisible) {
            val webview = navigationManager?.chaynsLocationFragment?.webView
            var url = webview?.url

            if (webview != null && url != null) {
                url = webview.addUrlParams(url)
                webview.loadUrl(url)
                return
            }
        }

        if (isShowSlidingQRScanner) {
            closeSlidingQRScanner()
        }

        // The camera preview is stopped and stashed before the location opens so the scanner does
        // not keep the camera while hidden.
        if (SlitteApp.isChaynsApp() && TransparencyBarcodeScannerDialog.getInstance().isCameraStarted) {
            TransparencyBarcodeScannerDialog.getInstance().stopCameraPreview()
            TransparencyBarcodeScannerDialog.getInstance().stashCameraPreview(true)
        }
        openDavid3Location()
        val tappId = smartClientTappId
        // Removing before appending keeps each tapp once in the history, at its end; a null
        // history skips both steps.
        if (addToHistory) {
            if (lastTapps != null && lastTapps!!.contains(tappId)) {
                lastTapps?.remove(tappId)
            }
            lastTapps?.add(tappId)
        }
        showHideErrorHeader(false, preventShowError)
        TabManager.getINSTANCE().currentTappId = tappId
        customBottomNavigationView?.selectTapp(tappId)
        // The whole condition is gated by isChaynsApp, so outside the chayns app false is always
        // passed.
        SlitteApp.setStatusBarColor(this, SlitteApp.isChaynsApp() && (SlitteApp.isDarkModeOn(this) || locationColorMode == ColorManager.MODE.DARK
                || !SlitteApp.isChaynsApp() && ColorManager.getINSTANCE().mode == ColorManager.MODE.DARK))
        hideChaynsLogo()
    }

    private fun showHideChaynsSiteView(show: Boolean) {
        navigationManager?.showHideChaynsLocationFragment(SlitteActivity.firstTappId, show)
        // Hiding leaves the status bar as it is.
        if (!show) {
            return
        }

        // Site colours are applied to the status bar only on Android M and newer.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            val colorMode = chaynsSiteColorMode
            val color = chaynsSiteViewColor
            if (colorMode != null && color != null) {
                val bgColor = getTappBackground(colorMode, color)
                SlitteApp.setStatusBarColor(this, bgColor)
                SlitteApp.setStatusBarTextColor(this, colorMode != null && colorMode == ColorManager.MODE.DARK)
            }
        }

    }

    /**
     * Both caches are off, so every call fetches the icon again; the listener returns false,
     * leaving Glide to set the image or error as usual.
     */
    internal fun getChaynsViewIcon(siteId: String?) {
        val iconUrl = "https://cdn.app.example/storage/$siteId/Images/icon-57.png"
        if (centerIcon != null) {
            runOnUiThread(object : Runnable {
                override fun run() {
                    Glide.with(this@SlitteActivity)
                            .load(iconUrl)
                            .listener(object : RequestListener<Drawable> {
                                override fun onLoadFailed(e: GlideException?, model: Any?, target: Target<Drawable>?, isFirstResource: Boolean): Boolean {
                                    return false
                                }

                                override fun onResourceReady(resource: Drawable?, model: Any?, target: Target<Drawable>?, dataSource: DataSource?, isFirstResource: Boolean): Boolean {
                                    return false
                                }
                            })
                            .diskCacheStrategy(DiskCacheStrategy.NONE)
                            .skipMemoryCache(true)
                            .into(centerIcon!!)
                }
            })
        }
        // The progress bar is hidden at once, before the icon has loaded and even when there is no
        // center icon.
        if (pbChaynsWebview != null) {
            pbChaynsWebview!!.visibility = View.GONE
        }
    }

    private fun createMoreTabsView() {
        // A visible more view is never rebuilt under the user.
        if (moreBottomTabs != null && moreBottomTabs!!.visibility == View.VISIBLE) {
            return
        }

        val myChaynsMoreViewTapps = SlitteApp.getMyChaynsMoreViewTapps()
        // Only an empty list aborts; a null list is still passed to MoreBottomTabs.
        if (myChaynsMoreViewTapps != null && myChaynsMoreViewTapps.isEmpty()) {
            Log.e(TAG, "ExtraTabs empty while creating moreBottomTabs")
            return
        }

        runOnUiThread(object : Runnable {
            override fun run() {
                rlMainContent?.let { layout ->
                    layout.removeView(moreBottomTabs)
                    moreBottomTabs = MoreBottomTabs(this@SlitteActivity, layout, myChaynsMoreViewTapps)
                }
            }
        })
    }

    fun hideShowMoreTabsView() {
        if (moreBottomTabs != null && moreBottomTabs!!.visibility == View.VISIBLE) {
            hideMoreTabsView()
        } else {
            showMoreTabsView()
        }
    }
    //endregion

    private fun showMoreTabsView() {
        // The first call creates the view. Later calls show it only if it is hidden and has at
        // least one tab.
        if (moreBottomTabs == null) {
            createMoreTabsView()
        } else if ((if (moreBottomTabs != null) moreBottomTabs!!.visibility else -1) != View.VISIBLE && (if (moreBottomTabs != null && moreBottomTabs!!.moreTabsList != null) moreBottomTabs!!.moreTabsList.size else 0) > 0
        ) {
            moreBottomTabs!!.show()
        }
        // The sliding QR scanner is closed whenever the more view is requested, even if nothing
        // new was shown.
        if (isShowSlidingQRScanner) {
            closeSlidingQRScanner()
        }
    }

    fun hideMoreTabsView() {
        if (moreBottomTabs != null && moreBottomTabs!!.visibility == View.VISIBLE) {
            // The selection is cleared first so the more item no longer shows as selected once the
            // view is gone.
            customBottomNavigationView?.clearSelection()
            moreBottomTabs!!.hide()
            if (customBottomNavigationView == null) {
                return
            }
            val items = TabManager.getINSTANCE().currentTappId
            // After hiding the more view, the current tapp is reselected only when the chayns site
            // view is hidden, or when it is the david3 tapp.
            if (!isChaynsSiteViewVisible || items == resources.getInteger(R.integer.david3_tappid)) {
                customBottomNavigationView?.selectTapp(items)
            }
        }
    }

    /**
     * All three values are stored as JSON strings in a private preference file. Each write is its
     * own asynchronous apply.
     */
    private fun saveBottomTappsPref(
            tabs: ArrayList<Tapp>,
            selectedTapp: Int,
            mode: SetBottomTappsCall.IconStyle?
    ) {
        val gson = Gson()
        val jsonTabs = gson.toJson(tabs)
        val jsonSelectedTapp = gson.toJson(selectedTapp)
        val jsonMode = gson.toJson(mode)
        val prefs = getSharedPreferences(BOTTOM_TAPPS, Context.MODE_PRIVATE)
        prefs.edit().putString(BOTTOM_TAPPS_LIST, jsonTabs).apply()
        prefs.edit().putString(BOTTOM_TAPPS_STYLE, jsonMode).apply()
        prefs.edit().putString(BOTTOM_SELECTED_TAPP, jsonSelectedTapp).apply()
    }

    /**
     * Only tapps that are already bottom tabs are updated, and only while the menu has items.
     */
    fun checkBottomNavTab(tab: Tab) {
        if (bottomTabs == null || !bottomTabs!!.contains(tab) ||
                (if (bottomNavigationView != null && bottomNavigationView!!.menu != null) bottomNavigationView!!.menu.size() else 0) <= 0
        ) {
            return
        }
        for (i in 0 until bottomNavigationView!!.menu.size()) {
            val item =
                    bottomNavigationView!!.menu.getItem(i)
            try {
                // The menu item's condensed title holds the tapp id as text. A non-numeric title
                // throws, gets logged below, and the loop goes on to the next item.
                val tapId = item.titleCondensed.toString().toInt()
                if (tapId == tab.tappID) {
                    val iconUrl = tab.iconUrl
                    val iconBase64 = tab.iconBase64
                    // A base64 icon wins over a URL icon. With neither, the item falls back to its
                    // reset icon. Both setters run 100 ms later on the calling thread's looper.
                    if (StaticMethods.isBase64(iconBase64)) {
                        Handler().postDelayed(
                                { setBottomMenuItemBase64(iconBase64, i) },
                                100
                        )
                    } else if (URLUtil.isValidUrl(iconUrl)) {
                        Handler().postDelayed(
                                { setBottomMenuItemUrl(iconUrl, i) },
                                100
                        )
                    } else {
                        resetBottomMenuItemIcon(i)
                    }
                    break
                }
            } catch (ex: Exception) {
                ex.printStackTrace()
            }
        }
    }

    fun setBottomTabBadges() {
        runOnUiThread {
            if (SlitteApp.isChaynsApp && customBottomNavigationView != null) {
                customBottomNavigationView?.updateTabs()
                // the smart-client entry has no tapp suffix: its badge is the inbox's unread count
                LoginManager.instance?.badgesText?.let { customBottomNavigationView?.getMenuItemByTabId(smartClientTappId)?.setBadge(it) }
                val tapps = SlitteApp.getMyChaynsMoreViewTapps()
                if (tapps!!.size > 0) {
                    var totalBadgeItems = 0
                    // Starts at 1, so the first tapp in the list never counts towards the more
                    // item's badge. A suffix text that is not a whole number counts for nothing.
                    for (j in 1 until tapps.size) {
                        val tab = tapps[j]
                        if (!TextUtils.isEmpty(
                                        tab.suffix?.text?.value
                                )
                        ) {
                            totalBadgeItems += tab.suffix!!.text.value.toIntOrNull() ?: 0
                        }
                    }
                    customBottomNavigationView?.let {
                        it.moreItem?.setBadge(totalBadgeItems)
                    }
                }
                if (moreBottomTabs != null) {
                    moreBottomTabs!!.updateTabsList(tapps)
                }
            }
            if (bottomNavigationView?.menu == null) {
                return@runOnUiThread
            }
            for (i in 0 until bottomNavigationView!!.menu.size() - 1) {
                val bottomBar = bottomNavigationView!!.getChildAt(0) as BottomNavigationMenuView
                val bottomNavigationItem = bottomBar.getChildAt(i) as BottomNavigationItemView
                val item = bottomNavigationView!!.menu.getItem(i)
                // In the chayns app the item at index 4 gets no badge or label change here, and
                // the loop stops before the last menu item, so that item is never touched either.
                if (SlitteApp.isChaynsApp && i == 4 || item == null || item.titleCondensed == null) {
                    continue
                }
                val items = TabManager.getINSTANCE().getTapp(
                        item.titleCondensed.toString().toInt()
                )
                if (!TextUtils.isEmpty(items?.suffix?.text?.value)) {
                    if (items?.suffix?.type != null && items.suffix!!.type == 1) {
                        var rlBadge: View?
                        var badgeTextView: TextView? = null
                        rlBadge =
                                bottomNavigationItem.findViewById(R.id.rlBadge) // find an existing badge view first
                        if (rlBadge == null) {
                            // The badge is inflated without attaching, then added as the last
                            // child of the item view.
                            rlBadge = LayoutInflater.from(this).inflate(
                                    R.layout.badge_layout,
                                    bottomNavigationItem,
                                    false
                            )!!
                            bottomNavigationItem.addView(rlBadge)
                        }
                        if (rlBadge != null) {
                            badgeTextView =
                                    rlBadge.findViewById(R.id.badge
                                    )
                        }
                        if (badgeTextView != null) {
                            badgeTextView.text = items.suffix!!.text.value
                        }
                        badgeTextView?.visibility = View.VISIBLE
                    } else {
                        // only suffixes of type 1 show a badge, so remove an existing badge view
                        bottomNavigationItem.removeView(
                                bottomNavigationItem.findViewById(R.id.rlBadge)
                        )
                    }
                } else {
                    bottomNavigationItem.removeView(
                            bottomNavigationItem.findViewById(R.id.rlBadge)
                    )
                }
                // ellipsize the labels at their end and set their padding
                val largeLabel =
                        bottomNavigationItem.findViewById<View>(com.google.android.material.R.id.navigation_bar_item_large_label_view) as TextView
                largeLabel.ellipsize = TextUtils.TruncateAt.END
                largeLabel.setPadding(leftLabelPadding, 0, rightLabelPadding, 0)
                largeLabel.requestLayout()
                val smallLabel =
                        bottomNavigationItem.findViewById<View>(com.google.android.material.R.id.navigation_bar_item_small_label_view) as TextView
                smallLabel.ellipsize = TextUtils.TruncateAt.END
                smallLabel.setPadding(leftLabelPadding, 0, rightLabelPadding, 0)
                smallLabel.requestLayout()
            }
        }
    }

    fun selectTappJavascript(tabId: Int, params: String?) {
        if (navigationManager != null) {
            if (navigationManager?.chaynsLocationFragment != null) {
                // The params are quoted into a JavaScript string literal. A null params arrives as
                // the text "null", because toString is called first.
                navigationManager?.chaynsLocationFragment?.webView?.evaluateJavascript(
                        "window.chayns.selectTapp({\"id\":" + tabId + "}, " + JSONObject.quote(params.toString()) + ")",
                        null
                )
            }
        }
    }

    internal fun checkArrayLists(list1: ArrayList<Tab>?, list2: ArrayList<Tab>?): Boolean {
        // Two null lists count as equal. One null list never equals a non-null one.
        if (list1 == null && list2 == null) {
            return true
        } else if (list1 == null && list2 != null) {
            return false
        } else if (list1 != null && list2 == null) {
            return false
        }
        if (list1!!.size != list2!!.size) {
            return false
        }
        // Order is ignored. Each entry of list1 only needs a JSON-equal entry somewhere in list2,
        // and the lists must have the same size.
        for (object1 in list1) {
            var contains = false
            for (object2 in list2) {
                if (Gson().toJson(object2) == Gson().toJson(object1)) {
                    contains = true
                }
            }
            if (!contains) {
                return false
            }
        }
        return true
    }

    fun selectTapp(tab: Tab?, params: String?) {
        if (tab == null) {
            return
        }
        // The current tapp id is set even when no bottom tab matches or none exist.
        TabManager.getINSTANCE().currentTappId = tab.tappID
        if ((if (bottomTabs != null) bottomTabs!!.size else 0) <= 0) {
            return
        }
        for (tabItem in bottomTabs!!) {
            if (tabItem.tappID == tab.tappID) {
                setSelectedTabItem(tab.tappID)
                return
            }
        }
        if (bottomNavigationView == null) {
            return
        }
        // If the menu still has room, the tapp is appended as a new bottom tab. Otherwise it
        // overwrites the last bottom tab, in the list and in the view.
        if (bottomNavigationView!!.maxItemCount > bottomNavigationView!!.menu.size()) {
            bottomTabs!!.add(tab)
            addNewBottomTab(tab)
        } else {
            bottomTabs!![bottomTabs!!.size - 1] = tab
            replaceLastBottomTab(tab)
        }
    }

    /**
     * Returns the first bottom tab with a matching id, or null when there is none or the list is
     * empty.
     */
    fun getBottomTabById(tabId: Int): Tab? {
        if (bottomTabs != null && bottomTabs!!.size > 0) {
            for (tab in bottomTabs!!) {
                if (tab != null && tab.tappID == tabId) {
                    return tab
                }
            }
        }
        return null
    }

    internal fun adjustBottomTabsPadding() {
        if ((bottomNavigationView?.menu?.size() ?: 0) <= 0) {
            return
        }
        for (i in 0 until bottomNavigationView!!.menu.size()) {
            val bottomBar = bottomNavigationView!!.getChildAt(0) as BottomNavigationMenuView
            val bottomNavigationItem = bottomBar.getChildAt(i) as BottomNavigationItemView?
            val item = bottomNavigationView!!.menu.getItem(i)
            // Same skip rule as in setBottomTabBadges, but this loop also covers the last menu
            // item.
            if (SlitteApp.isChaynsApp && i == 4 || bottomNavigationItem == null || item == null || item.titleCondensed == null) {
                continue
            }
            val largeLabel =
                    bottomNavigationItem.findViewById<View>(com.google.android.material.R.id.navigation_bar_item_large_label_view) as TextView
            largeLabel.ellipsize = TextUtils.TruncateAt.END
            largeLabel.setPadding(leftLabelPadding, 0, rightLabelPadding, 0)
            largeLabel.requestLayout()
            val smallLabel =
                    bottomNavigationItem.findViewById<View>(com.google.android.material.R.id.navigation_bar_item_small_label_view) as TextView
            smallLabel.ellipsize = TextUtils.TruncateAt.END
            smallLabel.setPadding(leftLabelPadding, 0, rightLabelPadding, 0)
            smallLabel.requestLayout()
        }
    }

    fun loadTabs(init: Boolean) {
        val temp: MutableList<NLevelItem> = ArrayList()
        alAllTabs = TabManager.getINSTANCE().tabGroups
        nListViewAdapter = TabManager.getINSTANCE().tabsToListView(
                this,
                alAllTabs,
                tabsListView, // our listview
                temp,
                inflater,
                init
        )
        val targetGroupId = resources.getInteger(R.integer.general_group_tappid)
        // If the general group has no tapp, firstTappId keeps its previous value, which starts at
        // -1. It sits in the companion, so its value is shared across activity instances.
        if (TabManager.getINSTANCE().findFirstTappInGroup(targetGroupId) != null) {
            val firstTappInGroup: Tab = TabManager.getINSTANCE().findFirstTappInGroup(targetGroupId)
            firstTappId = firstTappInGroup.tappID
        }
        defaultGroupId = targetGroupId
    }

    /**
     * Remove SmartClientFragment if it is present
     */
    fun removeSmartClientFragment() {
        // The fragment is removed only when present, and the animation end runs on the UI thread
        // after removal.
        val fragment = navigationManager?.getFragmentById(smartClientTappId)
        if (fragment != null) {
            runOnUiThread {
                navigationManager?.removeFragment(smartClientTappId)
                onLocationAnimationOutEnd()
            }
        }
    }

    /** @suppress */
    fun selectFirstTapp() {
        // firstTappId is held in the companion, so all instances share it.
        onSelectTabEvent(OnSelectTapEvent(firstTappId, null, OnSelectTapEvent.TapEventType.FIRSTTAPP, false))
    }

    /** @suppress */
    fun setBottomNavigationItems(tapps: ArrayList<Tapp>, selectedTapp: Int, iconStyle: SetBottomTappsCall.IconStyle?) {
        if (rlBottomNavigationView != null) {
            val layoutParams = rlFragmentContainer?.layoutParams as? RelativeLayout.LayoutParams
            var margin = 0
            // isEnableSlidingQrScanner returns a nullable value, so only an explicit true applies
            // the margin. Otherwise the margin is reset to 0.
            if (SlitteApp.isEnableSlidingQrScanner() == true) {
                margin = resources.getDimension(R.dimen.fragment_bottom_margin_infocenter).toInt()
            }

            layoutParams?.bottomMargin = margin
            if (layoutParams != null) {
                val finalLayoutParams = layoutParams
                runOnUiThread {
                    rlFragmentContainer?.setLayoutParams(finalLayoutParams)
                    rlBottomNavigationView?.visibility = View.VISIBLE
                }
            }
        }

        // With forced login and no logged-in user, the menu is only emptied. Tabs, preferences and
        // any pending push stay untouched, though the bar may already have been made visible
        // above.
        if (SettingsManager.getINSTANCE().isForceLogin && !LoginManager.getInstance()!!.isLoggedIn) {
            bottomNavigationView?.menu?.clear()
            return
        }

        bottomTabs = ArrayList<Tab>()

        for (t in tapps) {
            bottomTabs?.add(Tab(t))
        }

        defaultIconStyle = iconStyle

        this.runOnUiThread(SetBottomNavigationItems(this, iconStyle))

        saveBottomTappsPref(tapps, selectedTapp, iconStyle)

        // A pending push url replaces the normal selection. Its tab id and parameter go to the
        // location web view instead of selecting selectedTapp.
        if (!TextUtils.isEmpty(pushUrl)) {
            var headers: MutableMap<String?, String?> = HashMap()
            val token = LoginManager.getInstance()!!.webToken

            if (token != null) {
                try {
                    val auth_ticket = String.format("Bearer %s", token)
                    headers.put("Authorization", auth_ticket)


                    if (navigationManager?.getChaynsLocationFragment()?.webView != null) {
                        // the url parameter is passed as a quoted javascript string literal
                        val code =
                            String.format("window.chayns.selectTapp({\"id\":%d}, %s)", pushTabId, JSONObject.quote(pushUrlParam.toString()))
                        navigationManager?.getChaynsLocationFragment()?.webView?.evaluateJavascript(code, null)
                    }
                } catch (e: Exception) {
                    Log.e(TAG, e, "setBottomNavigationItems: String.format")
                }
            }

            // The push is consumed once, even when there is no token or no web view.
            pushUrl = null
        } else {
            setSelectedTabItem(selectedTapp)
            TabManager.getINSTANCE().setCurrentTappId(selectedTapp)
        }

        // Both tasks go through runOnUiThread in order, so padding is adjusted after the items are
        // set.
        runOnUiThread { this.adjustBottomTabsPadding() }
    }

    /** @suppress */
    internal fun clearBottomViewSelection() {
        val topChildView = bottomNavigationView?.getChildAt(0) as? BottomNavigationMenuView
        val bnvMenuView = topChildView ?: return
        for (i in 0..<bnvMenuView.childCount) {
            val itemView = bnvMenuView.getChildAt(i)
            // This is a hard cast, so every child of the menu view must be an item view.
            val bottomNavigationItemView = itemView as BottomNavigationItemView
            val bg = bottomNavigationItemView.findViewById<View?>(R.id.bnv_menuitem_bg)

            if (bg != null) {
                // Any zoom animation is detached before the circle is hidden.
                bg.animation = null
                bg.visibility = View.GONE
            }
        }
    }

    /** @suppress */
    fun setBottomViewSelectedItem(pos: Int) {
        val topChildView = bottomNavigationView?.getChildAt(0) as? BottomNavigationMenuView
        val itemView = topChildView?.getChildAt(pos)
        // If pos is past the last item, getChildAt gives null and nothing is drawn.
        if (itemView == null) return

        val tabView = itemView as? BottomNavigationItemView ?: return

        val oldrl = tabView.findViewById<RelativeLayout?>(R.id.bnv_menuitem_rl)
        val context: Context = this
        val bg = View(context)

        val params = RelativeLayout.LayoutParams(
            resources.getDimension(R.dimen.bnv_menuitem_bg_width).toInt(),
            resources.getDimension(R.dimen.bnv_menuitem_bg_width).toInt()
        )

        // The zoom animation is loaded once and reused for every selection.
        if (anim == null) {
            anim = AnimationUtils.loadAnimation(context, R.anim.zoom_in)
        }

        anim?.setFillEnabled(true)

        // Removing the previous container keeps repeated selections from stacking circles. The new
        // container takes over the same id.
        if (oldrl != null) {
            tabView.removeView(oldrl)
        }

        val rl = RelativeLayout(context)
        rl.setId(R.id.bnv_menuitem_rl)

        // remember the touch position so the selection circle starts where the tab was touched
        tabView.setOnTouchListener { v, event ->
            if (event.action != MotionEvent.ACTION_DOWN) {
                return@setOnTouchListener false
            } else {
                val top = event.getY()
                val left = event.getX()

                val circleSize = resources.getDimension(R.dimen.bnv_menuitem_bg_width)
                val iconWidth = resources.getDimension(R.dimen.bottom_navigation_icon_width)
                // The touch offset from the icon is clamped to plus or minus half the icon width,
                // then shifted by half the circle size. For example, with an icon width of 24 and
                // a circle size of 40, a touch at x = 50 gives 26, clamped to 12, so the margin is
                // 32. A touch at x = 0 gives -24, clamped to -12, so the margin is 8.
                var animLeftMargin = (left - iconWidth).toInt()
                animLeftMargin = animLeftMargin.coerceAtLeast(-(iconWidth / 2).toInt())
                animLeftMargin = animLeftMargin.coerceAtMost((iconWidth / 2).toInt())

                this.animLeftMargin = animLeftMargin + (circleSize / 2).toInt()

                var animTopMargin = (top - iconWidth).toInt()
                animTopMargin = animTopMargin.coerceAtLeast(-(iconWidth / 2).toInt())
                animTopMargin = animTopMargin.coerceAtMost((iconWidth / 2).toInt())

                this.animTopMargin = animTopMargin + (circleSize / 2).toInt()
            }

            false
        }

        // A negative Z draws the circle behind the item's icon and label.
        rl.setZ(-10f)

        tabView.addView(rl, ViewGroup.LayoutParams(-1, -1))

        bg.setId(R.id.bnv_menuitem_bg)
        // These are the fields written by the touch listener, not the local values inside it.
        params.topMargin = this.animTopMargin
        params.leftMargin = this.animLeftMargin
        bg.setLayoutParams(params)

        val d = ContextCompat.getDrawable(context, R.drawable.circle_color)

        if (SlitteApp.isChaynsApp() && locationColorMode == ColorManager.MODE.DARK) {
            val tintColor = ContextCompat.getColor(context, R.color.custom_bootom_nav_bar_inactive_dark_mode)
            d?.colorFilter = BlendModeColorFilterCompat.createBlendModeColorFilterCompat(
                tintColor,
                BlendModeCompat.SRC_ATOP
            )
        }

        bg.setBackground(d)


        rl.addView(bg)

        bg.startAnimation(anim)
    }

    /** @suppress */
    private fun getMenuItemPosition(item: MenuItem?): Int {
        var i = 0
        // Menu items carry their tapp id as text in titleCondensed. The result is the index in
        // bottomTabs, or -1 when there are no tabs, the item is null or nothing matches.
        if ((if (bottomTabs == null) 0 else bottomTabs!!.size) > 0 && item != null) {
            for (tab in bottomTabs!!) {
                if (tab.getTappID() == item.titleCondensed.toString().toInt()) {
                    return i
                }
                i++
            }
        }
        return -1
    }

    /** @suppress */
    fun setBottomNavigationItemsV2() {
        // Only the chayns app uses these group-based tabs.
        if (!SlitteApp.isChaynsApp()) return

        bottomTabs = SlitteApp.getMyChaynsBottomNavigationTapps(defaultGroupId)

        createMoreTabsView()

        runOnUiThread(BottomNavigationItemsRunnable(this))
    }

    /** @suppress */
    internal fun setBottomMenuItemUrl(src: String, itemPos: Int) {
        if (URLUtil.isValidUrl(src)) {
            // The application context is used when available, which binds the load to the
            // application's lifecycle, not this activity's. Invalid urls are ignored.
            Glide.with(SlitteApp.getAppContext() ?: this).asBitmap().load(src).into(object : CustomTarget<Bitmap>() {
                override fun onResourceReady(bitmap: Bitmap, transition: Transition<in Bitmap>?) {
                    changeBottomMenuItemIcon(itemPos, bitmap)
                }

                override fun onLoadCleared(placeholder: Drawable?) {
                    // The bitmap is handed on in onResourceReady and not kept here, so nothing
                    // is released.
                }
            })
        }
    }

    /** @suppress */
    internal fun setBottomMenuItemBase64(src: String, itemPos: Int) {
        try {
            // Malformed Base64 throws and is caught, leaving the icon unchanged.
            val decodedString = Base64.decode(src, Base64.DEFAULT)
            val icon = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.size)

            changeBottomMenuItemIcon(itemPos, icon)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /** @suppress */
    private fun changeBottomMenuItemIcon(itemPos: Int, icon: Bitmap) {
        val const = 0

        val bottomItemView = bottomNavigationView?.getChildAt(0) as? ViewGroup

        if (bottomItemView != null) {
            val itemView = bottomItemView.getChildAt(itemPos) as? BottomNavigationItemView
            // The item's first child must be an ImageView; otherwise this is null.
            val itemIcon = itemView?.getChildAt(const) as? ImageView
            val iconLayoutParams = itemIcon?.getLayoutParams()
            var rlMenuItem = itemView?.findViewById<View?>(R.id.rlMenuItem)

            if (rlMenuItem == null) {
                // The layout is inflated without attaching it to the item.
                rlMenuItem = LayoutInflater.from(this).inflate(R.layout.bottom_menuitem_layout, itemView, false)
            }

            runOnUiThread(ChangeBottomMenuItemIcon(itemIcon, rlMenuItem!!, iconLayoutParams, itemView, icon))
        }
    }

    /** @suppress */
    internal fun resetBottomMenuItemIcon(itemPos: Int) {
        val const = 0

        val bottomItemView = bottomNavigationView?.getChildAt(0) as? ViewGroup

        if (bottomItemView != null) {
            val itemView = bottomItemView.getChildAt(itemPos) as? BottomNavigationItemView
            val itemIcon = itemView?.getChildAt(const) as? ImageView
            val rlMenuItem = itemView?.findViewById<View?>(R.id.rlMenuItem)

            runOnUiThread(ResetBottomMenuItemIcon(itemIcon, rlMenuItem))
        }
    }

    /** @suppress */
    fun changeBottomMenuItemIcon(tappId: Int, icon: String?) {
        var bottomTabItemTappId: Int
        var i: Int

        // In the chayns app, icons go to the custom view by tapp id instead of the menu.
        if (SlitteApp.isChaynsApp()) {
            customBottomNavigationView?.setTabIcon(tappId, icon)
            return
        }

        val size = bottomNavigationView?.menu?.size() ?: 0

        // This also covers a null navigation view.
        if (size < 1) return

        val menuSize = bottomNavigationView!!.menu.size()
        i = 0
        while (i < menuSize) {
            val bottomTabItem = bottomNavigationView!!.menu.getItem(i)
            try {
                // Parsing inside the try means an item with a non-numeric id is skipped, not
                // fatal.
                bottomTabItemTappId = bottomTabItem.titleCondensed.toString().toInt()

                if (bottomTabItemTappId == tappId) {
                    // The drawable is built on the calling thread and only assigned on the UI
                    // thread. Only the first matching item changes.
                    val d: Drawable = BitmapDrawable(this.resources, iconAsBitmap(icon, false, false, null))
                    runOnUiThread {
                        bottomTabItem.setIcon(d)
                        setBottomTabBadges()
                    }
                    return
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }

            i++
        }
    }
    /**
     * Returns the last item whose titleCondensed equals the tab's tappID, or null. The scan stops
     * at the first item whose titleCondensed is not all digits, so later items are never checked.
     */
    private fun isItemInBottomTabs(t: Tab?): MenuItem? {
        var ret: MenuItem? = null
        if (t != null && bottomNavigationView != null) {
            val menu = bottomNavigationView?.menu
            val size = menu?.size() ?: 0
            for (i in 0 until size) {
                val item = menu?.getItem(i)
                if (item != null && item.titleCondensed != null) {
                    try {
                        val itemId = item.titleCondensed.toString()
                        // TextUtils.isDigitsOnly is true for an empty string, so toInt can still
                        // throw here, as it does for digit strings beyond Int range; such items
                        // are logged and skipped.
                        if (TextUtils.isDigitsOnly(itemId)) {
                            if (itemId.toInt() == t.tappID) {
                                ret = item
                            }
                        } else {
                            break
                        }
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
            }
        }
        return ret
    }

    private fun addNewBottomTab(tab: Tab) {
        val style: Iconify.FAIconStyle?
        if (tab.iconStyle != null) {
            // The style is non-null only when the tab declares one.
            style = Iconify.FAIconStyle.fromInt(defaultIconStyle!!.value)
        } else {
            style = null
        }
        val b = iconAsBitmap(tab.icon, false, false, style)
        val replacement: Drawable = BitmapDrawable(resources, b)

        runOnUI {
            if (bottomNavigationView != null) {
                val menu = bottomNavigationView!!.menu
                if (menu != null) {
                    val id = tab.tappID
                    // Using the current size as the order appends the new item after all existing
                    // ones.
                    val order = bottomNavigationView?.menu?.size() ?: 0
                    menu.add(0, id, order, tab.text)?.setIcon(replacement)?.setShowAsAction(
                        MenuItem.SHOW_AS_ACTION_WITH_TEXT)
                }
            }

            val item = bottomNavigationView?.menu?.findItem(tab.tappID)
            if (tab.subTapp != null) {
                // titleCondensed holds the sub-tapp id when there is one, so id lookups over
                // titleCondensed match the sub-tapp, while findItem above uses the item id
                // (tab.tappID).
                item?.titleCondensed = tab.subTapp.tappID.toString()
            } else {
                item?.titleCondensed = tab.tappID.toString()
            }
            item?.isChecked = true

            adjustBottomTabsPadding()
        }
    }

    /**
     * Overwrites the last bottom item in place; the menu must already hold at least one item.
     */
    private fun replaceLastBottomTab(tab: Tab) {
        if (bottomNavigationView?.menu != null) {
            val lastMenuItem = bottomNavigationView!!.menu.getItem(bottomNavigationView!!.menu.size() - 1)
            val style: Iconify.FAIconStyle?
            if (tab.iconStyle != null) {
                style = Iconify.FAIconStyle.fromInt(defaultIconStyle!!.value)
            } else {
                style = null
            }

            val b = iconAsBitmap(tab.icon, false, false, style)
            val replacement: Drawable = BitmapDrawable(resources, b)
            val itemSrc = tab.iconUrl
            val itemBase64 = if (tab.iconBase64 != null) tab.iconBase64 else tab.icon

            runOnUI {
                // Icon source priority: base64 data (iconBase64, else icon), then a valid iconUrl,
                // then the locally rendered icon.
                if (StaticMethods.isBase64(itemBase64)) {
                    setBottomMenuItemBase64(itemBase64, bottomNavigationView!!.menu.size() - 1)
                } else if (URLUtil.isValidUrl(itemSrc)) {
                    setBottomMenuItemUrl(itemSrc, bottomNavigationView!!.menu.size() - 1)
                } else {
                    lastMenuItem.setIcon(replacement)
                    resetBottomMenuItemIcon(bottomNavigationView!!.menu.size() - 1)
                }
                lastMenuItem.setTitle(tab.text)

                if (tab.subTapp != null) {
                    lastMenuItem.titleCondensed = tab.subTapp.tappID.toString()
                } else {
                    lastMenuItem.titleCondensed = tab.tappID.toString()
                }

                // Re-enables exclusive checking in group 0, which setSelectedTabPosition turns off
                // when no item is found.
                bottomNavigationView?.menu?.setGroupCheckable(0, true, true)
                lastMenuItem.isChecked = true
                bottomNavigationView?.invalidate()

                adjustBottomTabsPadding()
            }
        }
    }

    fun setSelectedTabPosition(pos: Int) {
        if (SlitteApp.isChaynsApp) {
            if (customBottomNavigationView != null) {
                customBottomNavigationView?.selectionIndex = pos
            }
        } else {
            val size = bottomNavigationView?.menu?.size() ?: 0
            // Positions past the end are ignored and leave the current selection unchanged.
            if (pos >= size) return

            currentItem = bottomNavigationView?.menu?.getItem(pos)
            if (currentItem != null) {
                runOnUiThread {
                    bottomNavigationView?.menu?.setGroupCheckable(0, true, true)
                    currentItem?.isChecked = true
                }
            } else {
                runOnUiThread { bottomNavigationView?.menu?.setGroupCheckable(0, false, true) }
            }
        }
    }

    fun setSelectedTabItem(tabId: Int) {
        // The current tapp id is stored before any early return, so it is updated even when no
        // bottom item matches.
        TabManager.getINSTANCE().currentTappId = tabId

        val menu = bottomNavigationView?.menu
        val size = menu?.size() ?: 0

        if (SlitteApp.isChaynsApp) {
            // In the chayns app, selecting the first tapp while the location fragment exists shows
            // the no-sites view only when checkTutorial is set, and never changes the bottom
            // selection.
            if (navigationManager?.isChaynsLocationFragmentCreated == true && tabId == firstTappId) {
                showNoSitesView = checkTutorial
                if (showNoSitesView) {
                    setShowNoSitesView(value = true, save = true)
                }
                return
            }
        }

        currentItem = null
        var pos = -1
        for (i in 0 until size) {
            val item = menu?.getItem(i)
            if (item != null && item.titleCondensed != null) {
                try {
                    val itemId = item.titleCondensed.toString()
                    if (TextUtils.isDigitsOnly(itemId)) {
                        // A tabId equal to defaultGroupId (0 unless changed) selects the first
                        // item with a numeric titleCondensed. Unlike isItemInBottomTabs,
                        // non-numeric items are skipped rather than ending the scan.
                        if (itemId.toInt() == tabId || tabId == defaultGroupId) {
                            currentItem = item
                            pos = i
                            break
                        }
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        }
        if (pos > -1) setSelectedTabPosition(pos)
    }

    fun animateChaynsAPNG(startAnim: Boolean) {
        // The original icon is captured first so it can be restored when the single APNG run ends.
        val iconChaynsLogo = customBottomNavigationView!!.getMenuItemAt(0)!!.icon
        val loader = AssetStreamLoader(this, "once_blue.png")
        chaynsLogoApng = APNGDrawable(loader)
        // Plays the animation once; onAnimationEnd then puts the original icon back.
        chaynsLogoApng!!.setLoopLimit(1)
        chaynsLogoApng!!.registerAnimationCallback(object : Animatable2Compat.AnimationCallback() {
            override fun onAnimationStart(drawable: Drawable) {
                chaynsAPNGAnimationStarted = true
                customBottomNavigationView?.getMenuItemAt(0)?.iconPadding = 0
                super.onAnimationStart(drawable)
            }

            override fun onAnimationEnd(drawable: Drawable) {
                chaynsLogoApng!!.clearAnimationCallbacks()
                customBottomNavigationView?.getMenuItemAt(0)?.icon = iconChaynsLogo
                customBottomNavigationView?.getMenuItemAt(0)?.iconPadding = 0
                chaynsAPNGAnimationStarted = false
                super.onAnimationEnd(drawable)
            }
        })

        // A new drawable is built on every call; when an animation is already running or startAnim
        // is false, only that new drawable is reset.
        if (startAnim && !chaynsAPNGAnimationStarted) {
            if (customBottomNavigationView != null) {
                customBottomNavigationView?.getMenuItemAt(0)?.icon = chaynsLogoApng
            }
        } else {
            runOnUiThread {
                chaynsLogoApng!!.reset()
                customBottomNavigationView?.getMenuItemAt(0)?.iconPadding = 0
            }
        }
    }

    private fun setHeaderText(text: String, selectedTapp: Int) {
        // Only a change of selected tapp updates the header, so repeated calls for the same tapp
        // keep the old text.
        if (headerSelectedTabId == null || headerSelectedTabId != selectedTapp) {
            headerSelectedTabId = selectedTapp

            if (tvHeader == null) {
                tvHeader = findViewById(R.id.tvHeader)
            }
            if (headerLogo == null) {
                headerLogo = findViewById(R.id.headerLogo)
            }

            runOnUI {
                // The tapp id is kept in contentDescription; checkHeaderTextVisibility reads it
                // back and parses it with toInt.
                tvHeader?.contentDescription = selectedTapp.toString()
                tvHeader?.text = text

                checkHeaderTextVisibility()
            }
        }
    }

    private fun checkHeaderTextVisibility() {
        val tappId: Int? = if ((tvHeader == null) || (tvHeader?.contentDescription == null)
            || tvHeader?.contentDescription?.toString() == null
        ) TabManager.getINSTANCE()?.currentTappId else tvHeader?.contentDescription?.toString()?.toInt()

        // Fades in only when the header is currently hidden.
        if ((tvHeader?.visibility ?: View.VISIBLE) != View.VISIBLE) {
            tvHeader?.visibility = View.VISIBLE
            val anim: Animation = AlphaAnimation(0f, 1f)
            anim.duration = (resources.getInteger(R.integer.header_crossfade_duration)).toLong()
            tvHeader?.startAnimation(anim)
        }

        // The first tapp gets end-aligned small text; any other or unknown tapp gets start-aligned
        // big text.
        if ((tappId == null) || (tappId != firstTappId)) {
            tvHeaderContainer?.gravity = Gravity.START
            tvHeader?.setTextSize(
                TypedValue.COMPLEX_UNIT_PX,
                resources.getDimension(R.dimen.text_header_size_big)
            )
        } else {
            tvHeaderContainer?.gravity = Gravity.END
            tvHeader?.setTextSize(
                TypedValue.COMPLEX_UNIT_PX,
                resources.getDimension(R.dimen.text_header_size_small)
            )
        }
    }
    //endregion
	// The view is looked up on the calling thread, and only the color change is posted to the UI
	// thread.
	fun setHeaderTextColor(textColor: Int) {
		if (tvHeader == null) {
			tvHeader = findViewById(R.id.tvHeader)
		}

		runOnUI(object : Runnable {
			override fun run() {
				tvHeader?.setTextColor(textColor)
			}
		})
	}

	fun setHeaderBackground(color: Int, borderColor: Int) {
		if (rlHeaderContainer == null) {
			rlHeaderContainer = findViewById(R.id.rlHeaderContainer)
		}
		if (rlHeaderContainerBorder == null) {
			rlHeaderContainerBorder = findViewById(R.id.bottomHeaderBorder)
		}

		runOnUI(object : Runnable {
			override fun run() {
				setHeaderVisibility()
				rlHeaderContainer?.setBackgroundColor(color)
				rlHeaderContainerBorder?.setBackgroundColor(borderColor)
			}
		})
	}

	fun showHideErrorHeader(show: Boolean, prevent: Boolean = false, force: Boolean = false) {
		if (!isChaynsApp()) return

		// Passes false so initErrorHeader does not call back into this method.
		if (show) initErrorHeader(false)  /** will only update when there is new information **/

		// force skips the smart-client, site-view and prevent checks only. A small screen, an
		// error already shown, or a container that is already visible still blocks it. A null
		// container counts as visible, so nothing is shown.
		if (show &&
			!isScreenSmall &&
			(!isSmartClientVisible || force) &&
			(!isChaynsSiteViewVisible || force) &&
			!showNetworkError &&
			(!preventShowError || force) &&
			(rlHeaderErrorContainer?.visibility ?: View.VISIBLE) != View.VISIBLE
		) {
			showNetworkError = true

			rlHeaderErrorContainer?.let {
				// Slides from minus the view height to 0. For example, a height of 120 runs from
				// -120 to 0. A view not yet laid out has height 0 and does not visibly move.
				var slideAnimation = ObjectAnimator.ofFloat(it, "translationY", (it.height * -1).toFloat(), 0f)
				slideAnimation.duration = 200L
				slideAnimation.addListener(object : Animator.AnimatorListener {
					override fun onAnimationStart(animator: Animator) {
						// The container stays hidden until the slide begins, so it never flashes
						// at its final position.
						rlHeaderErrorContainer?.visibility = View.VISIBLE
					}

					override fun onAnimationEnd(animator: Animator) {

					}

					override fun onAnimationCancel(animator: Animator) {}
					override fun onAnimationRepeat(animator: Animator) {}
				})

				runOnUiThread { slideAnimation.start() }
			}
		}
		else if (!show &&
			showNetworkError &&
			(rlHeaderErrorContainer?.visibility ?: View.GONE) != View.GONE
		) {   /** remove error div **/
			showNetworkError = false
			// A tap on the header passes prevent = true. Later show calls are then ignored until a
			// call with force, or a hide call with prevent false, clears the flag.
			preventShowError = prevent

			rlHeaderErrorContainer?.let {
				var slideAnimation = ObjectAnimator.ofFloat(it, "translationY", 0f, (it.height * -1).toFloat())
				slideAnimation.duration = 200L
				slideAnimation.addListener(object : Animator.AnimatorListener {
					override fun onAnimationStart(animator: Animator) {}
					override fun onAnimationEnd(animator: Animator) {
						// GONE is set only after the slide-up, so the header can be seen leaving.
						rlHeaderErrorContainer?.visibility = View.GONE
					}

					override fun onAnimationCancel(animator: Animator) {}
					override fun onAnimationRepeat(animator: Animator) {}
				})

				runOnUiThread { slideAnimation.start() }
			}

		}
		else if ((!show && !prevent) || (show && !prevent && force)) {
			preventShowError = false
		}

		if (!show) {
			runOnUiThread { }

			if (oldShow != show) {
				var fragment = navigationManager?.currentFragment

				if (fragment is NewURLFragment) {
					var tapId = navigationManager?.currentTappId
					tapId?.let {
						fragment.webView?.checkChaynsLoaded(it)
					}
				}

				oldShow = show
			}
		}
	}

	private fun initErrorHeader(checkInternet: Boolean = true) {
		setErrorIcon()
		setErrorBackground()
		setErrorText()
		setErrorBorder()

		// With checkInternet on, the header is shown or hidden from the current network state. The
		// prevent flag is respected because force is false.
		if (checkInternet) showHideErrorHeader(!NetworkUtils.isNetworkAvailable(), false, false)
	}

	private fun setErrorIcon() {
		if (!isChaynsApp()) return

		// The view is looked up once and cached. If it is not found yet, the method returns and
		// tries again on the next call.
		var ivError = ivError ?: run {
			findViewById<ImageView>(R.id.ivHeaderErrorLogo)?.let {
				this.ivError = it

				it
			}
		} ?: return

		var color = ContextCompat.getColor(this, R.color.header_error_contour)
		if (locationColorMode == ColorManager.MODE.DARK) {
			color = Color.parseColor("#FF9800")
		}

		// The icon drawable is rebuilt only when the color changes. The field starts at 0, so the
		// first call builds it unless the resolved color is 0.
		if (headerErrorIconColor == color) return

		headerErrorIconColor = color

		val faIcon =
			FAIconManager
				.getInstance(appContext)
				.getFAIcon("fa-wifi-slash")

		val image = FAIconManager
			.getInstance(appContext)
			.getIconDrawable(
				appContext,
				faIcon,
				Iconify.FAIconStyle.REGULAR,
				0,
				this.resources.getDimension(R.dimen.header_icon_size).toInt(),
				color,
				false,
				0
			)

		runOnUiThread { ivError.setImageDrawable(image) }
	}

	private fun setErrorBackground() {
		if (!isChaynsApp()) return

		var errorContent = errorContent ?: run {
			findViewById<RelativeLayout>(R.id.headerContentWrapper)?.let {
				this.errorContent = it

				it
			}
		} ?: return

		var color = Ref.IntRef()

		color.element = ContextCompat.getColor(this, R.color.header_error_background)
		if (locationColorMode == ColorManager.MODE.DARK) {
			color.element = Color.parseColor("#9F5F00")
		}

		// The listener is attached once. A tap hides the error and blocks it from showing again
		// without force.
		if (!errorContent.hasOnClickListeners()) {
			errorContent.setOnClickListener(object : View.OnClickListener {
				override fun onClick(view: View) {
					showHideErrorHeader(false, true)
				}
			})
		}

		// Skips repainting when the background already has this color.
		if (isViewSameColor(errorContent, color.element)) {
			return
		}

		runOnUiThread { errorContent.setBackgroundColor(color.element) }
	}

	private fun setErrorText() {
		if (!isChaynsApp()) return

		var errorContentText = errorContentText ?: run {
			findViewById<TextView>(R.id.tvHeaderError)?.let {
				this.errorContentText = it

				it
			}
		} ?: return

		var color = if (isDarkModeOn(this)) Color.WHITE else Color.BLACK

		if (isViewSameColor(errorContentText, color)) {
			return
		}

		runOnUiThread { errorContentText.setTextColor(color) }
	}

	private fun setErrorBorder() {
		if (!isChaynsApp()) return

		var errorBorder = errorBorder ?: run {
			findViewById<View>(R.id.errorBorder)?.let {
				this.errorBorder = it

				it
			}
		} ?: return

		var color = Ref.IntRef()

		color.element = ContextCompat.getColor(this, R.color.header_error_contour)
		if (locationColorMode == ColorManager.MODE.DARK) {
			color.element = Color.parseColor("#FF9800")
		}

		if (isViewSameColor(errorBorder, color.element)) {
			return
		}

		runOnUiThread { errorBorder.setBackgroundColor(color.element) }
	}

	// Returns true only when the background is a ColorDrawable of exactly this color. No
	// background, or any other drawable, gives false, so the caller repaints.
	private fun isViewSameColor(
		v: View,
		compareColor: Int
	): Boolean {
		return v.background?.let {
			val viewColor =
				if (it is ColorDrawable) it.color
				else null

			viewColor != null && viewColor == compareColor
		} ?: run {
			false
		}    // if don't have the expected config then simple update
	}

	// Does nothing until rlHeaderContainer has been found. On small screens the header is removed
	// from layout.
	private fun setHeaderVisibility() {
		if (rlHeaderContainer == null) return

		runOnUI(object : Runnable {
			override fun run() {
				if (isScreenSmall) {
					rlHeaderContainer?.visibility = View.GONE
				} else {
					rlHeaderContainer?.visibility = View.VISIBLE
				}
			}
		})
	}

	fun changeHeaderColor(isFadingIn: Boolean) {
		if (rlHeaderContainer == null) return
		if (rlHeaderContainerBorder == null) return

		// A second call while a fade runs does not start its own fade. It cancels both animators
		// and sets the restart flag, and the end listener then runs the reverse of the cancelled
		// direction, whatever value this call passed.
		if (headerAnimation != null) {
			restartHeaderAnimation = true

			headerAnimation?.cancel()
			headerBorderAnimation?.cancel()
			return
		}

		var from = ContextCompat.getColor(
			this,
			R.color.fragment_background_light_mode
		)
		var to = Color.WHITE

		var bottomNavBorderFrom = from
		var bottomNavBorderTo = ContextCompat.getColor(
			this,
			R.color.custom_bootom_nav_bar_border_light_mode
		)

		if (locationColorMode == ColorManager.MODE.DARK) {
			from = ContextCompat.getColor(this, R.color.fragment_background_dark_mode)
			to = ContextCompat.getColor(this, R.color.custom_bootom_nav_bar_background_dark_mode)

			bottomNavBorderFrom = from
			bottomNavBorderTo = ContextCompat.getColor(this, R.color.custom_bootom_nav_bar_border_dark_mode)
		}

		headerAnimation = ValueAnimator.ofObject(ArgbEvaluator(), from, to)
		headerBorderAnimation = ValueAnimator.ofObject(ArgbEvaluator(), bottomNavBorderFrom, bottomNavBorderTo)

		// For fade-out the endpoints are swapped and both animators are rebuilt. The first pair is
		// dropped before any listener is attached.
		if (!isFadingIn) {
			var temp = from
			from = to
			to = temp

			temp = bottomNavBorderFrom
			bottomNavBorderFrom = bottomNavBorderTo
			bottomNavBorderTo = temp

			headerAnimation = ValueAnimator.ofObject(ArgbEvaluator(), from, to)
			headerBorderAnimation = ValueAnimator.ofObject(ArgbEvaluator(), bottomNavBorderFrom, bottomNavBorderTo)
		}

		val duration = resources.getInteger(R.integer.header_animation_duration).toLong()

		headerAnimation?.duration = duration
		headerBorderAnimation?.duration = duration

		headerAnimation?.addUpdateListener(object : ValueAnimator.AnimatorUpdateListener {
			override fun onAnimationUpdate(animator: ValueAnimator) {
				rlHeaderContainer?.setBackgroundColor(animator.animatedValue as Int)
			}
		})
		headerBorderAnimation?.addUpdateListener(object : ValueAnimator.AnimatorUpdateListener {
			override fun onAnimationUpdate(animator: ValueAnimator) {
				rlHeaderContainerBorder?.setBackgroundColor(animator.animatedValue as Int)
			}
		})
		headerAnimation?.addListener(object : AnimatorListenerAdapter() {
			// A cancelled fade jumps straight to its target color, so the restarted reverse fade
			// begins from a settled state.
			override fun onAnimationCancel(animation: Animator) {
				rlHeaderContainer?.setBackgroundColor(to)
			}

			// Clearing headerAnimation here is what lets changeHeaderColor run again.
			// ValueAnimator.cancel also calls onAnimationEnd, so a cancelled fade restarts from
			// here.
			override fun onAnimationEnd(animation: Animator) {
				headerAnimation = null

				if (restartHeaderAnimation) {
					restartHeaderAnimation = false
					changeHeaderColor(!isFadingIn)
				}
			}
		})
		headerBorderAnimation?.addListener(object : AnimatorListenerAdapter() {
			override fun onAnimationStart(animation: Animator) {
				if (isFadingIn) {
					rlHeaderContainerBorder?.visibility = View.VISIBLE
				}
			}

			override fun onAnimationCancel(animation: Animator) {
				rlHeaderContainerBorder?.setBackgroundColor(bottomNavBorderTo)
			}

			override fun onAnimationEnd(animation: Animator) {
				headerBorderAnimation = null

				if (!isFadingIn) {
					rlHeaderContainerBorder?.visibility = View.GONE
				}
			}
		})

		headerAnimation?.start()
		headerBorderAnimation?.start()
	}

    // sets whether the header or logo image is visible
    fun showHeaderLogo(show: Boolean, withAnimation: Boolean) {
        if (show) {
            val tabManager = TabManager.getINSTANCE()
            if (tabManager != null
                && tabManager.getCurrentTappId() == firstTappId
            ) {
                // A missing logo view counts as visible, so no fade-in is started for it.
                if ((headerLogo?.visibility ?: View.VISIBLE) != View.VISIBLE) {
                    headerLogo?.visibility = View.VISIBLE
                    val alphaAnimation = AlphaAnimation(0f, 1f)
                    alphaAnimation.duration = resources
                        .getInteger(R.integer.header_crossfade_duration)
                        .toLong()
                    headerLogo?.startAnimation(alphaAnimation)
                }

                setChaynsIconColor()

                // The header text's content description carries a tapp id as a decimal string;
                // with no header text or no description it counts as 0. The text is faded out only
                // when it belongs to the first tapp and an animation was requested.
                if ((tvHeader?.contentDescription?.toString()?.toInt() ?: 0) == firstTappId && withAnimation) {
                    // If the text is already gone or a fade has already started, it is cut to GONE
                    // at once so that a second fade never stacks on the first.
                    if (tvHeader?.visibility == View.GONE || tvHeader?.animation?.hasStarted() == true) {
                        tvHeader?.clearAnimation()
                        tvHeader?.visibility = View.GONE
                    } else {
                        val alphaAnimation = AlphaAnimation(1f, 0f)
                        alphaAnimation.setDuration(
                            resources.getInteger(R.integer.header_crossfade_duration).toLong()
                        )
                        alphaAnimation.setAnimationListener(object : Animation.AnimationListener {
                            override fun onAnimationStart(animation: Animation?) {}

                            override fun onAnimationEnd(animation: Animation?) {
                                // GONE is set only when the fade ends. Setting it earlier would
                                // hide the view before the fade could be seen.
                                tvHeader?.visibility = View.GONE
                            }

                            override fun onAnimationRepeat(animation: Animation?) {}
                        })
                        tvHeader?.startAnimation(alphaAnimation)
                    }
                } else {
                    tvHeader?.visibility = View.GONE
                }
                // A width of 0 with weight 1 lets the logo fill the horizontal space the
                // LinearLayout has left. The height comes from logo_header_height.
                val params = LinearLayout.LayoutParams(
                    0,
                    resources.getDimension(R.dimen.logo_header_height).toInt(),
                    1f
                )
                headerLogo?.layoutParams = params
            } else {
                headerLogo?.visibility = View.GONE
                checkHeaderTextVisibility()
            }
        } else {
            // If there is no header text or no description, this falls back to firstTappId, so the
            // logo takes the fade-out path instead of vanishing at once.
            if ((tvHeader?.contentDescription?.toString()?.toInt() ?: firstTappId) != firstTappId) {
                headerLogo?.visibility = View.GONE
            } else if ((headerLogo?.visibility ?: View.GONE) != View.GONE &&
                headerLogo?.animation?.hasStarted() != true
            ) {
                val alphaAnimation = AlphaAnimation(1f, 0f)
                alphaAnimation.duration = resources
                    .getInteger(R.integer.header_crossfade_duration)
                    .toLong()
                alphaAnimation.setAnimationListener(object : Animation.AnimationListener {
                    override fun onAnimationStart(animation: Animation?) {}

                    override fun onAnimationEnd(animation: Animation?) {
                        headerLogo?.visibility = View.GONE
                    }

                    override fun onAnimationRepeat(animation: Animation?) {}
                })
                headerLogo?.startAnimation(alphaAnimation)
            } else {
                headerLogo?.clearAnimation()
                headerLogo?.visibility = View.GONE
            }
            checkHeaderTextVisibility()
        }
    }

    /**
     * When the location view is created and showing, only its web view is asked. Otherwise the
     * current fragment decides. The result is true only if the web view registered the
     * QR_CODE_ADVANCED callback.
     */
    fun isChaynsWebViewCallback(): Boolean {
        if (navigationManager?.isChaynsLocationFragmentCreated() == true && navigationManager
                ?.isShowLocation() == true
        ) {
            if (navigationManager?.getChaynsLocationFragment() != null) {
                val webView = navigationManager?.getChaynsLocationFragment()?.webView
                return webView?.chaynsWebView?.hasCallback(ChaynsWebViewCallback.QR_CODE_ADVANCED) == true
            }
        }
        if (navigationManager?.getCurrentFragment() is NewURLFragment) {
            val newURLFragment = navigationManager?.getCurrentFragment() as NewURLFragment
            val webView = newURLFragment.webView as ChaynsWebView
            return webView.chaynsWebView.hasCallback(ChaynsWebViewCallback.QR_CODE_ADVANCED)
        } else if (navigationManager?.getCurrentFragment() is ChaynsLocationFragment) {
            val chaynsLocationFragment = navigationManager?.getCurrentFragment() as? ChaynsLocationFragment
            val webView = chaynsLocationFragment?.webView
            if (webView != null) {
                return webView.chaynsWebView.hasCallback(ChaynsWebViewCallback.QR_CODE_ADVANCED)
            }
        }
        return false
    }

    fun sendQRScannerResult(data: Intent?) {
        if (slidingQRScannerLayout != null) {
            closeSlidingQRScanner()
            setCurrentGyroY(9f, 9f)
        }
        if (navigationManager?.isChaynsLocationFragmentCreated() == true && navigationManager
                ?.isShowLocation() == true
        ) {
            if (navigationManager?.getChaynsLocationFragment() != null) {
                val webView = navigationManager?.getChaynsLocationFragment()?.webView
                // A location web view without the advanced callback does not take the result
                // itself; the codes web view gets it instead.
                if (webView == null
                    || webView.chaynsWebView?.hasCallback(ChaynsWebViewCallback.QR_CODE_ADVANCED) != true
                ) {
                    runOnUiThread(SendQRScannerResult1(data))
                    return
                }
                // When there are no extras, or neither result key is present, the location web
                // view receives a null result.
                if (data?.extras == null ||
                    (!data.hasExtra(CameraActivity.INTENT_QR_CODE_RESULT) && !data.hasExtra("INTENT_CC_ACTION_RESULT"))
                ) {
                    runOnUiThread(SendQRScannerResult2(webView))
                } else if (data.hasExtra(CameraActivity.INTENT_QR_CODE_RESULT)) {
                    val resultText = data.extras?.getString(CameraActivity.INTENT_QR_CODE_RESULT)
                    if (resultText != null) {
                        val location = (if (data.hasExtra(QRScannerActivity.INTENT_QR_GEO_RESULT))
                            data.extras
                                ?.getSerializable(QRScannerActivity.INTENT_QR_GEO_RESULT) as? RequestGeoLocationCall.GeoLocation
                        else
                            null)
                        runOnUiThread(SendQRScannerResult3(webView, resultText, location))
                        return
                    }
                }
                // A CC action result without a QR code text, or a null code text, ends here and
                // nothing is delivered.
                return
            }
        }
        // A null intent or a missing code text delivers nothing. Fragments other than the two
        // handled below get nothing either.
        if (data != null) {
            val webView: ChaynsWebView
            val resultText = data.extras?.getString(CameraActivity.INTENT_QR_CODE_RESULT)
            if (resultText != null) {
                val location = (if (data.hasExtra(QRScannerActivity.INTENT_QR_GEO_RESULT))
                    data.extras?.getSerializable(QRScannerActivity.INTENT_QR_GEO_RESULT) as? RequestGeoLocationCall.GeoLocation
                else
                    null)
                when {
                    navigationManager?.getCurrentFragment() is NewURLFragment -> {
                        val newURLFragment = navigationManager?.getCurrentFragment() as NewURLFragment
                        webView = newURLFragment.webView as ChaynsWebView
                        if (webView.chaynsWebView.hasCallback(ChaynsWebViewCallback.QR_CODE_ADVANCED)) {
                            runOnUiThread(SendQRScannerResult4(webView, resultText, location))
                        } else {
                            runOnUiThread(SendQRScannerResult5(data))
                        }
                    }
                    navigationManager?.getCurrentFragment() is ChaynsLocationFragment -> {
                        val chaynsLocationFragment = navigationManager?.getCurrentFragment() as? ChaynsLocationFragment
                        val fragmentWebView = chaynsLocationFragment?.webView

                        // A location fragment whose web view is not a ChaynsLocationWebView hands
                        // the intent to the codes web view.
                        if (fragmentWebView is ChaynsLocationWebView) {
                            if (fragmentWebView.chaynsWebView.hasCallback(ChaynsWebViewCallback.QR_CODE_ADVANCED)) {
                                runOnUiThread(SendQRScannerResult6(fragmentWebView, resultText, location))
                            } else {
                                runOnUiThread(Runnable { chaynsCodesWebView?.handleQRCodeResult(data) })
                            }
                        } else {
                            runOnUiThread(SendQRScannerResult7(data))
                        }
                    }
                }
            }
        }
    }

    /**
     * If the container's layout params are not RelativeLayout params, this returns before the
     * panel is collapsed.
     */
    fun showSlidingQRScanner() {
        val params = rlFragmentContainer?.layoutParams as? RelativeLayout.LayoutParams
        val fragmentBottomMarginInfoCenter = resources
            .getDimension(R.dimen.fragment_bottom_margin_infocenter)
            .toInt()
        if (params == null) {
            return
        }
        runOnUiThread {
            // While the panel is collapsed, the container keeps a bottom margin of
            // fragment_bottom_margin_infocenter. hideSlidingQRScanner resets it to 0.
            params.bottomMargin = fragmentBottomMarginInfoCenter
            rlFragmentContainer?.layoutParams = params
            slidingQRScannerLayout?.panelState = SlidingUpPanelLayout.PanelState.COLLAPSED
        }
    }

    fun hideSlidingQRScanner() {
        val params = rlFragmentContainer?.layoutParams as? RelativeLayout.LayoutParams

        // Unlike the show path, the panel is hidden and the map cover removed even when the margin
        // cannot be reset.
        runOnUiThread(Runnable {
            if (params != null) {
                params.bottomMargin = 0
                rlFragmentContainer?.layoutParams = params
            }
            slidingQRScannerLayout?.panelState = SlidingUpPanelLayout.PanelState.HIDDEN
            mMapCover?.visibility = View.GONE
        })
    }

    /**
     * The map cover's visibility always follows the flag.
     */
    fun setShowSlidingQRScanner(isShowSlidingQRScanner: Boolean) {
        this.isShowSlidingQRScanner = isShowSlidingQRScanner

        if (isShowSlidingQRScanner) {
            mMapCover?.visibility = View.VISIBLE
        } else {
            mMapCover?.visibility = View.GONE
        }
    }

    /**
     * Each of these runnables captures its target and result when it is created, so the delivery
     * posted to the UI thread uses those values and not later state.
     */
    private inner class SendQRScannerResult1 internal constructor(internal val data: Intent?) :
        Runnable {

        override fun run() {
            chaynsCodesWebView?.handleQRCodeResult(data)
        }
    }

    private inner class SendQRScannerResult2 internal constructor(internal val webView: ChaynsLocationWebView) :
        Runnable {
        override fun run() {
            webView.chaynsWebView?.sendQRScannerResult(null)
        }
    }

    private inner class SendQRScannerResult3 internal constructor(
        internal val webView: ChaynsLocationWebView,
        internal val resultText: String,
        internal val location: RequestGeoLocationCall.GeoLocation?
    ) : Runnable {
        override fun run() {
            webView.chaynsWebView?.sendQRScannerResult(resultText, location)
        }
    }


    private inner class SendQRScannerResult4 internal constructor(
        internal val webView: ChaynsWebView,
        internal val resultText: String,
        internal val location: RequestGeoLocationCall.GeoLocation?
    ) : Runnable {
        override fun run() {
            webView.sendQRScannerResult(resultText, location)
        }
    }

    private inner class SendQRScannerResult5 internal constructor(internal val data: Intent?) :
        Runnable {
        override fun run() {
            val chaynsCodesWebView = Companion.chaynsCodesWebView
            chaynsCodesWebView?.handleQRCodeResult(data)
        }
    }

    private inner class SendQRScannerResult6 internal constructor(
        internal val webView: ChaynsLocationWebView,
        internal val resultText: String,
        internal val location: RequestGeoLocationCall.GeoLocation?
    ) : Runnable {
        override fun run() {
            webView.chaynsWebView?.sendQRScannerResult(resultText, location)
        }
    }

    private inner class SendQRScannerResult7 internal constructor(internal val data: Intent?) :
        Runnable {
        override fun run() {
            chaynsCodesWebView?.handleQRCodeResult(data)
        }
    }

    private fun openSlidingQRScannerGyro(gyroscopeX: Float, gyroscopeY: Float) {
        if (WebDialog.getInstance().isWebDialogIsShown) {
            return
        }

        // A shake is ignored when the X reading moved more than 2 from the value stored at the
        // last gyro open.
        if (Math.abs(gyroscopeX - currentGyroX) > 2) {
            return
        }

        // Opens only when the dialog exists, no scanner is showing, the stored Y was at most 4,
        // the new Y is at least 8 and the panel is collapsed.
        if (slidingQRScannerLayout?.qrScannerDialog == null || isShowSlidingQRScannerGyro || isShowSlidingQRScanner
                || currentGyroY > 4 || gyroscopeY < 8 || slidingQRScannerLayout?.panelState != PanelState.COLLAPSED) {
            return
        }

        if (SlitteApp.isActivityInForeground) {
            slidingQRScannerLayout?.startQRCameraGyro(true)
        } else if (mQrServiceBounded) {
            openHiddenQrScanner()
        }
        // The readings are stored only when the scanner is opened, so later shakes are compared
        // with the tilt at that open.
        currentGyroY = gyroscopeY
        currentGyroX = gyroscopeX
        isShowSlidingQRScannerGyro = true
    }

    fun openHiddenQrScanner() {
        runOnUI(Runnable { slidingQRScannerLayout?.startQRCameraGyro(false) })
    }

    fun setOpenScannerWithShortcut(openScannerWithShortcut: Boolean) {
        this.openScannerWithShortcut = openScannerWithShortcut
    }

    /**
     * Removes the advanced QR code callback of the current location fragment and the
     * QR scanner callback of the navigation manager after a delay.
     */
    fun clearQRScannerCallback() {
        // The callbacks are removed after 1000 ms, and only from the fragment that is current at
        // that time.
        Handler().postDelayed({
            if (navigationManager?.getCurrentFragment() is ChaynsLocationFragment) {
                (navigationManager?.getCurrentFragment() as? ChaynsLocationFragment)?.webView?.takeIf {
                    it.chaynsWebView?.hasCallback(ChaynsWebViewCallback.QR_CODE_ADVANCED) == true
                }?.chaynsWebView?.removeCallback(ChaynsWebViewCallback.QR_CODE_ADVANCED)
            }

            navigationManager?.clearQRScannerCallback()
        }, 1000)
    }

    fun openSlidingQRScanner(codeType: QRScanCall.CodeType? = QRScannerSlidingDialog.codeTypeDefault, codeFormats: IntArray? = null) {
        if (slidingQRScannerLayout?.qrScannerDialog == null) {
            return
        }
        val delay = Ref.IntRef()
        delay.element = 0

        //if the keyboard is open, we wait a little bit
        if (isKeyboardOpen) {
            delay.element = 500
        }

        runOnUI(Runnable {
            //position the slidingQrScannerLayout properly with the current margin
            var layoutParams: RelativeLayout.LayoutParams = slidingQRScannerLayout?.layoutParams as RelativeLayout.LayoutParams
            slidingQRScannerLayout?.marginBottom?.let {
                if (it > 0) {
                    layoutParams.bottomMargin = it
                } else {
                    layoutParams.bottomMargin = keyboardHeight
                }

                //set the layout with new margins
                slidingQRScannerLayout?.layoutParams = layoutParams
            }

            // The margin above is applied even when the panel is expanded, hidden or dragging.
            // Only the expansion is skipped in those states.
            if (slidingQRScannerLayout?.isPanelExpanded == true || slidingQRScannerLayout?.panelState == PanelState.HIDDEN || slidingQRScannerLayout?.panelState == PanelState.DRAGGING) {
                return@Runnable
            }

            isShowSlidingQRScanner = true
            // A failure while drawing the bubble must not keep the panel from expanding.
            try {
                initializeQrHeadView() //draw head bubble only if dialog is expanded
            } catch (e: Exception) {
                e.printStackTrace()
            }
            slidingQRScannerLayout?.panelState = PanelState.EXPANDED
            slidingQRScannerLayout?.qrScannerDialog?.let {
                it.launchCustomScannerType(codeType, codeFormats)
            }
        })
    }

    fun closeSlidingQRScanner() {
        openScannerWithShortcut = false
        if (slidingQRScannerLayout == null) {
            return
        }
        runOnUI(Runnable {
            // The visibility is captured so that the delayed hide runs only if nothing changed the
            // visibility during the 500 ms wait.
            val originVisibility = slidingQRScannerLayout?.visibility
            if (slidingQRScannerLayout?.panelState == PanelState.HIDDEN) {
                isShowSlidingQRScanner = false
                return@Runnable
            } else if (slidingQRScannerLayout?.panelState == PanelState.COLLAPSED || slidingQRScannerLayout?.panelState == PanelState.DRAGGING) {
                Handler().postDelayed(Runnable {
                    if (originVisibility == slidingQRScannerLayout?.visibility) {
                        slidingQRScannerLayout?.panelState = PanelState.HIDDEN
                        // the next scan call registers (and shows) the sliding panel again; a hidden
                        // scanner stays registered, as registering would hide it again
                        if (SlitteApp.isEnableSlidingQrScanner == true) isSlidingQRScannerRegistered = false
                    }
                }, 500)

                isShowSlidingQRScanner = false

                return@Runnable
            } else {
                // Only a panel in another state, such as expanded, clears the callbacks and runs
                // the full teardown below.
                clearQRScannerCallback()
            }

            slidingQRScannerLayout?.visibility = View.GONE

            isShowSlidingQRScanner = false
            stopQrHeadService()
            slidingQRScannerLayout?.panelState = PanelState.HIDDEN
            if (SlitteApp.isEnableSlidingQrScanner == true) isSlidingQRScannerRegistered = false

            //set the correct bottom margin for the slitte
            Handler().postDelayed({
                val layoutParams: RelativeLayout.LayoutParams = rlFragmentContainer?.layoutParams as RelativeLayout.LayoutParams
                if (slidingQRScannerLayout?.marginBottom!! > 0) {
                    layoutParams.bottomMargin = slidingQRScannerLayout?.marginBottom!!
                } else {
                    layoutParams.bottomMargin = keyboardHeight
                }

                rlFragmentContainer?.layoutParams = layoutParams
            }, 500)
        })
    }

    private fun closeSlidingQRScannerGyro() {
        if (slidingQRScannerLayout?.qrScannerDialog == null) {
            return
        }

        // If the gyro scanner is showing but the panel is not expanded, the flag stays set and
        // nothing happens.
        if (isShowSlidingQRScannerGyro) {
            if (slidingQRScannerLayout?.panelState == PanelState.EXPANDED) {
                slidingQRScannerLayout?.panelState = PanelState.COLLAPSED
            } else {
                return
            }
        }

        isShowSlidingQRScannerGyro = false
    }

    /**
     * Stores the bounce interval together with the current tapp id,
     * so the value can be restored when that tapp is shown again
     */
    fun setQrScannerBounceInterval(value: Long, apply: Boolean) {
        // This does nothing outside the chayns app, and with apply false it stores nothing.
        if (!SlitteApp.isChaynsApp)
            return

        if (apply) {
            //make a copy of the current tappid so at restore time we check if we switched to it or to another one
            mQrScannerBounceTappId = TabManager.getINSTANCE().currentTappId
            qrScannerBounceInterval = value
        }
    }

    private fun restoreQrScannerBounceInterval(tappId: Int) {
        if (!SlitteApp.isChaynsApp)
            return

        // The same tapp gets its stored interval back and any other tapp gets 0. Passing false
        // leaves the stored tapp id and interval unchanged.
        if (tappId == mQrScannerBounceTappId)
            setQrScannerBounceInterval(qrScannerBounceInterval, false)
        else
            setQrScannerBounceInterval(0, false)
    }

    fun initializeQrHeadView() {
        // Without overlay permission, the settings screen is opened with request code 2084 and the
        // service is not bound.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!Settings.canDrawOverlays(this)) {
                //ask for perm
                val intent = Intent("android.settings.action.MANAGE_OVERLAY_PERMISSION", Uri.parse("package:" + packageName))
                startActivityForResult(intent, 2084)

                return
            }
        }

        // A first call starts the camera, stops it 500 ms later (unless the panel is open by then) and binds the bubble service.
        // Later calls, once bound, only animate the existing bubble.
        if (slidingQRScannerLayout != null && !mQrServiceBounded) {
            slidingQRScannerLayout?.qrScannerDialog?.startCamera(true, false)
            // The warm-up camera is stopped unless the panel has opened meanwhile (then it is the scanner's camera).
            Handler().postDelayed({
                if (slidingQRScannerLayout?.isPanelExpanded != true) {
                    slidingQRScannerLayout?.qrScannerDialog?.stopCamera()
                }
            }, 500)
            val intent = Intent(this, QrBubbleService::class.java)
            bindService(intent, mQrHeadServiceConnection, Context.BIND_AUTO_CREATE)
        } else {
            qrBubbleService?.animateBubbleShow()
        }
    }

    fun ismQrServiceBounded(): Boolean {
        return mQrServiceBounded
    }

    fun stopQrHeadService() {
        if (mQrServiceBounded) {
            try {
                unbindService(mQrHeadServiceConnection)
                // The flag is cleared only when unbinding succeeds.
                mQrServiceBounded = false
            } catch (e: Exception) {
                e.printStackTrace()
            }

        }
    }

    fun colorQrHeadButton(defaultColor: Boolean) {
        qrBubbleService?.colorRoundedQR(defaultColor, this)
    }

    fun hideShowBubbleQR(show: Boolean) {
        if (!SlitteApp.isChaynsApp) {
            return
        }
        // The bubble is touched only on Android M or later, with overlay permission, while the
        // service is bound.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && Settings.canDrawOverlays(this) && mQrServiceBounded) {
            qrBubbleService?.hideShowQrBubble(show)
        }
    }

    /**
     * Handles all UI changes depending on the screen size and keys
     */
    internal fun handleScreenSizeChanged(rootView: Boolean, activityHeight: Int) {
        var activityHeightSet = activityHeight
        // The content view height is converted from pixels to dp. For example, 1920 px at density
        // 3.0 gives 640 dp, and a 72 px status bar brings it to 616 dp. Nothing changes if the
        // view is not laid out yet.
        if (rootView) {
            val view = window.decorView.findViewById<View>(android.R.id.content)
            if (view != null && view.height > 0) {
                val height = view.height.toFloat()
                activityHeightSet = (height / resources.displayMetrics.density).toInt()

                //when status bar is displayed we have to remove this height
                if (SlitteApp.statusBarHeight > 0)
                    activityHeightSet -= (SlitteApp.statusBarHeight.toFloat() / resources.displayMetrics.density).toInt()
            } else {
                return
            }
        }

        //We have to remove height from the keyboard for the small design
        if (isKeyboardOpen)
            activityHeightSet -= keyboardHeightInDp

        var hasChanged = false
        // The small-screen limit depends on whether the keyboard is open. The header and error
        // updates below run only when the small state flips.
        if (isKeyboardOpen && (activityHeightSet <= resources.getInteger(R.integer.small_height_keyboard)) || (!isKeyboardOpen && activityHeightSet <= resources.getInteger(R.integer.small_height_no_keyboard))) {
            if (!isScreenSmall) {
                isScreenSmall = true
                hasChanged = true
            }
        } else if (isScreenSmall) {
            isScreenSmall = false
            hasChanged = true
        }

        if (hasChanged) {
            //handle changes according to the screen height
            setHeaderVisibility()
            showHideErrorHeader(!isScreenSmall && !NetworkUtils.isNetworkAvailable(), preventShowError, false)

            navigationManager?.let {
                if (it.getCurrentFragment() is NewURLFragment) {
                    (it.getCurrentFragment() as NewURLFragment).resizeHeaderFragment(isScreenSmall)
                }
            }
        }

        // This stores the height in dp after the keyboard height has been subtracted.
        oldActivityHeight = activityHeightSet
    }

    private fun handleKeyboardOpened() {
        if (isKeyboardOpen) {
            rlBottomNavigationView?.visibility = View.GONE
            rlBottomNavigationViewContainer?.visibility = View.GONE

            // The bottom navigation is toggled in every app. The QR handle views change only in
            // the chayns app.
            if (!SlitteApp.isChaynsApp) {
                return
            }

            topQRContent?.visibility = View.GONE
            fakeHandleContainer?.visibility = View.GONE
        } else {
            rlBottomNavigationView?.visibility = View.VISIBLE
            rlBottomNavigationViewContainer?.visibility = View.VISIBLE

            if (!SlitteApp.isChaynsApp) {
                return
            }

            topQRContent?.visibility = View.VISIBLE
            fakeHandleContainer?.visibility = View.VISIBLE
        }
    }

    override fun onKeyboardHeightChanged(height: Int, orientation: Int) {
        // A call is dropped while the flag is set, and dropping it also clears the flag. So the
        // call right after a handled one is skipped if it arrives within the 100 ms window.
        if (marginAdded) {
            marginAdded = false
            return
        }
        marginAdded = true
        Handler().postDelayed({ marginAdded = false }, 100)

        val layoutParams: RelativeLayout.LayoutParams? = rlFragmentContainer?.layoutParams as? RelativeLayout.LayoutParams
        val previousMargin = layoutParams?.bottomMargin
        val hasNavigationBar = SlitteApp.hasNavigationBar(this)
        val density = resources.displayMetrics.density
        val marginToSet: Int
        val closeRinneHeightInHeight = resources.getDimension(R.dimen.fragment_bottom_margin_infocenter)
        val keyboardHeightInHeight = resources.getDimension(R.dimen.fragment_bottom_margin_keyboard)
        var backupHeight = 0
        // A height of zero or less means the keyboard is closed. The fragment margin then falls
        // back to the infocenter dimension, and the QR scanner sits above the bottom navigation.
        if (height <= 0) { //close Rinne
            marginToSet = closeRinneHeightInHeight.toInt()
            isKeyboardReOpen = false

            backupHeight = resources.getDimension(R.dimen.bottom_navigation_height).toInt()
        } else {
            //open Rinne
            //no extra keyboard margin if the previous margin is large, or on low density or landscape screens without navigation bar
            marginToSet = height + if (previousMargin!! > 100 || (density < 3 || isLandscape) && !hasNavigationBar) 0 else keyboardHeightInHeight.toInt()
            isKeyboardReOpen = true
        }
        // A margin of two thirds of the screen or more is ignored, for example 1280 or more on a
        // screen 1920 high. isKeyboardReOpen has already changed at this point.
        if (marginToSet >= (SlitteApp.getScreenHeight() * 2f / 3f).toInt()) {
            return
        }
        //set the bottom margin for the sliding qr scanner
        val qrLayoutParams: RelativeLayout.LayoutParams? = slidingQRScannerLayout?.layoutParams as? RelativeLayout.LayoutParams
        if (qrLayoutParams != null) {
            qrLayoutParams.bottomMargin = backupHeight
            slidingQRScannerLayout?.layoutParams = qrLayoutParams
        }

        // This is kept in pixels. Other code uses it as the fallback bottom margin when the
        // scanner has no margin of its own.
        keyboardHeight = marginToSet

        //in the chayns app the fragment margin is only set when the sliding qr scanner is enabled
        if (SlitteApp.isChaynsApp && SlitteApp.isEnableSlidingQrScanner != true) {
            return
        }
        layoutParams?.bottomMargin = marginToSet
    }

    /**
     * The permissions are kept on the activity and passed on only when the current fragment is a
     * NewURLFragment.
     */
    fun setFBPermissions(permissions: ArrayList<String>?) {
        this.permissions = permissions
        val fragment = navigationManager?.getCurrentFragment()
        if (fragment is NewURLFragment) {
            (fragment as NewURLFragment).webView?.chaynsWebView?.setFBPermissions(this.permissions)
        }
    }

    /**
     * If permission is already granted, the callback runs at once with true. Otherwise the
     * callback is kept for the result of request 1001, and a second request before that result
     * replaces it.
     */
    fun requestStoragePermission(callback: ICallback) {
        if (ContextCompat.checkSelfPermission(this,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            callback.callback(true)
        } else {
            writeStoragePermissionCallback = callback
            ActivityCompat.requestPermissions(this,
                    arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE),
                    1001)
        }
    }

    fun requestScreenRecordingPermissions(
        useMicrophone: Boolean,
        callback: ICallback
    ) {
        // The list is copied so the optional permissions added below never change the shared
        // screenRecordPermissions array.
        val requestPermissions = ArrayList<String>(screenRecordPermissions.toList())
        val notGrantedPermissions = ArrayList<String>()

        // FOREGROUND_SERVICE exists only from API 28 (P), so it is added to the request only on
        // those versions.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            requestPermissions.add(Manifest.permission.FOREGROUND_SERVICE)
        }

        if (useMicrophone) {
            requestPermissions.add(Manifest.permission.RECORD_AUDIO)
        }

        requestPermissions.forEach {
            if (ContextCompat.checkSelfPermission(this, it) != PackageManager.PERMISSION_GRANTED) {
                notGrantedPermissions.add(it)
            }
        }

        // Only the missing permissions are requested. When none are missing, the callback gets
        // true right away and nothing is stored.
        if (notGrantedPermissions.size > 0) {
            // Kept until the answer for request code 1003 reaches onRequestPermissionsResult. A
            // second call before then replaces the earlier callback.
            screenRecordingPermissionCallback = callback
            ActivityCompat.requestPermissions(
                this,
                notGrantedPermissions.toTypedArray(),
                1003
            )
        } else {
            callback.callback(true)
        }
    }

    fun requestScreenRecordingStart(callback: ScreenRecordRequestStartCallback?) {
        val mediaProjectionManager =
            getSystemService(Context.MEDIA_PROJECTION_SERVICE) as MediaProjectionManager
        val captureIntent = mediaProjectionManager.createScreenCaptureIntent()

        // Stored before the capture intent starts, because the user's choice comes back later
        // through onActivityResult with request code 1002.
        requestScreenRecordingPermissionCallback = callback

        startActivityForResult(
            captureIntent, 1002
        )
    }

    fun bleServer(enabled:Boolean, callback:Callback<Any>?) {
        // A null callback keeps the one already stored. If none was ever stored, the call does
        // nothing.
        if (callback != null) {
            bleServerCallback = callback
        }

        if (bleServerCallback != null) {
            // One BleManager is created on first use and then reused by all the BLE helpers.
            if (bleManager == null) bleManager = BleManager(this)
            bleManager?.bleServer(enabled, bleServerCallback)
        }
    }

    fun startBleServer(enabled:Boolean, setupKey:String?, callback:Callback<Int>?) {
        if (callback != null) {
            scanBleCallback = callback
        }

        // This runs only with the callback stored by bleServer; the callback passed here is stored
        // in scanBleCallback instead.
        if (bleServerCallback != null) {
            if (bleManager == null) bleManager = BleManager(this)
            bleManager?.bleServer(enabled, bleServerCallback)
        }
    }

    fun bleWifiScan(setupKey:String?, callback:Callback<Any>?) {
        if (bleManager == null) bleManager = BleManager(this)
        bleManager?.bleWifiScan(setupKey, callback)
    }

    fun bleConnectWifi(setupKey:String?, ssid:String?, security:Int, key:String?, username:String?, password:String?, callback:Callback<BleWifiConnectCall.BleConnectWifiCallResponse>?) {
        if (bleManager == null) bleManager = BleManager(this)
        bleManager?.bleConnectWifi(setupKey, ssid, security, key, username, password, callback)
    }

    fun bleSetLanConfig(setupKey:String?, activeDhcp:Boolean, ipAddress:String?, defaultGateway:String?, dnsServer:String?, subnetMask:String?, callback:Callback<SetLanConfigOnBlePeripheralCall.SetLanConfigOnBlePeripheralResponse>?) {
        if (bleManager == null) bleManager = BleManager(this)
        bleManager?.bleSetLanConfig(setupKey, activeDhcp, ipAddress, defaultGateway, dnsServer, subnetMask, callback)
    }

    private fun showCheckInDialog() {
        val lastUpdatetimeStamp = Preferences.getPreference(
            SlitteApp.getAppContext(),
            "PREFERENCES_LAST_CHECKIN_DIALOG_SHOW",
            0L
        )

        val lastUpdateCal = GregorianCalendar()
        // The default of 0 means the dialog was never shown. That gives an epoch time, which is
        // always before the mark, so the dialog stays eligible.
        lastUpdateCal.timeInMillis = lastUpdatetimeStamp

        val otherCal = GregorianCalendar()

        // Only the hour is changed, so otherCal is today at hour 6 with the current minutes and
        // seconds. For example, at 14:25 the mark is 06:25 today.
        otherCal.clear(Calendar.HOUR_OF_DAY)
        otherCal[Calendar.HOUR_OF_DAY] = 6

        val hourOfDay = otherCal[Calendar.HOUR_OF_DAY]

        if (lastUpdateCal.before(otherCal)) {
            // The dialog is offered only in User mode and only when a non-empty check-in notice is
            // set.
            if (userMode == Globals.eUserModes.User && SettingsManager.getINSTANCE().checkInNotice != null && !TextUtils.isEmpty(
                    SettingsManager.getINSTANCE().checkInNotice
                )
            ) {
                checkPlacesCheckInVisibilty(CheckInDialogCallback(this))
            }
        }
    }

    private fun checkPlacesCheckInVisibilty(callback: IValueCallback<Boolean>) {
        // Without a connected Google API client or a Facebook access token, the answer is false
        // and no location work is done.
        if (!SlitteApp.isGoogleApiClientConnected()) {
            callback.callback(false)
            return
        }

        if (TextUtils.isEmpty(LoginManager.instance!!.fBAccessToken)) {
            callback.callback(false)
        } else {
            val lastUpdatetimeStamp = Preferences.getPreference(
                SlitteApp.getAppContext(),
                "PREFERENCES_LAST_CHECKIN_TIMESTAMP",
                0L
            )

            val lastUpdateCal = GregorianCalendar()
            val otherCal = GregorianCalendar()

            lastUpdateCal.timeInMillis = lastUpdatetimeStamp
            // As in showCheckInDialog, the mark is today at hour 6 and keeps the current minutes.
            // A stored value of 0 always counts as before it.
            otherCal[Calendar.HOUR_OF_DAY] = 6

            val hourOfDay = otherCal[Calendar.HOUR_OF_DAY]

            // Only if the last check-in was before today's 6 o'clock mark
            if (lastUpdateCal.before(otherCal)) {
                // A maximum distance of zero or less turns the check-in off.
                if (SettingsManager.getINSTANCE().maxCheckInDistance <= 0) {
                    callback.callback(false)
                    return
                }

                // The provider name is only a label; this Location holds the coordinates from
                // SettingsManager, not a device fix.
                val location = Location(LocationManager.PASSIVE_PROVIDER)
                location.latitude = SettingsManager.getINSTANCE().latitude
                location.longitude = SettingsManager.getINSTANCE().longitude

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !PermissionManager.PERMISSIONS.LOCATION.hasPermission()) {
                    // The reason dialog appears only while this preference is true. If it is false
                    // and the permission is missing, no callback is made from here.
                    if (Preferences.getPreference(
                            SlitteApp.getAppContext(),
                            "PREF_PERMISSION_LOCATION_CHECKIN_DIALOG",
                            true
                        )
                    ) {
                        // Set before the dialog opens, so other code can tell that a location
                        // permission dialog is on screen.
                        permissionLocationDialogShowing = true
                        DialogManager.showPermissionReasonDialog(
                            this,
                            R.string.STR_PERMISSION_DIALOG_LOCATION_CHECKIN,
                            CheckInVisibilityCallback<Any>(callback, location)
                        )
                    }
                } else {
                    GPSManager.getLastLocation(
                        CheckInDistanceCallback<Any>(callback, location)
                    )
                }
            }
        }
    }

    @Subscribe
    fun onFileChooserEvent(_event: OnFileChooserEvent) {
        Log.v(TAG, "OnFileChooserEvent")

        uploadMessage = _event.uploadMessage
        uploadImageUri = _event.imageUri
    }

    @Subscribe
    fun onNFCEvent(_event: OnNFCEvent) {
        if (_event.isActivate)
            enableNFC()
        else
            disableNFC()
    }

    @Subscribe
    fun onUserImageChanged(event: OnUserImageChanged) {
        if (event.isUserImageChange && SlitteApp.isChaynsApp()) {
            setUserProfileImage()

            // Pseudo-QR image changes update the profile image but leave the bottom tabs' image
            // unchanged.
            if (!event.isPseudoQR) moreBottomTabs?.updateUserImage()
        }
    }

    @Subscribe
    fun onLoggedInEvent(_event: OnLoggedInEvent) {
        Log.v(TAG, "onLoggedInEvent")

        if (_event.loginState === TobitLoginCall.STATES.SUCCESS || _event.loginState === TobitLoginCall.STATES.ALREADY_LOGGED_IN) {
            if (LoginManager.instance!!.isFBLoggedIn) {
                var input: InputStream? = null

                try {
                    val fbUrl: URL = URL(LoginManager.instance!!.facebookProfilePicture)
                    val httpConn: HttpURLConnection = fbUrl.openConnection() as HttpURLConnection

                    httpConn.connect()
                    val respCode = httpConn.responseCode
                    if (respCode == HttpURLConnection.HTTP_OK) {
                        input = httpConn.inputStream

                        val inStream = BufferedInputStream(httpConn.inputStream, 5 * 1024)

                        // The download goes to a temporary file first and is renamed only after it
                        // is fully saved. A failed download never overwrites the existing
                        // facebookimage.jpg.
                        if (FileManager.saveFile(
                                FileManager.getImagePath(
                                    SlitteApp.getAppContext(),
                                    FileManager.eImageTypes.facebookProfileImage,
                                    "userimage_tmp.jpg"
                                ),
                                inStream
                            )
                        ) {
                            if (FileManager.renameFile(
                                    FileManager.getImagePath(
                                        SlitteApp.getAppContext(),
                                        FileManager.eImageTypes.facebookProfileImage,
                                        "userimage_tmp.jpg"
                                    ), FileManager.getImagePath(
                                        SlitteApp.getAppContext(),
                                        FileManager.eImageTypes.facebookProfileImage,
                                        "facebookimage.jpg"
                                    )
                                )
                            ) {
                                // The image-changed event is posted only when both the save and
                                // the rename succeed.
                                EventBus.getInstance().post(OnUserImageChanged(true))
                            }
                        }
                    }
                } catch (e: java.lang.Exception) {
                    e.printStackTrace()
                } finally {
                    // Only the stream kept in input is closed here; inStream is read by
                    // FileManager.saveFile.
                    if (input != null) {
                        try {
                            input.close()
                        } catch (e: IOException) {
                            e.printStackTrace()
                        }
                    }
                }
            }

            // A delay of 0 defers the work until the current handler message has finished, so it
            // runs after the event has been delivered.
            UIHandler?.postDelayed({
                if (bottomNavigationView != null && bottomNavigationView!!.menu.size()>0)
                    currentBottomTabs = null

                try {
                    if (SlitteApp.isChaynsApp())
                        setBottomNavigationItemsV2()

                    // Read before the web view reloads, so setSelectedTabItem can select this tapp
                    // again afterwards.
                    val currentTappId = TabManager.getINSTANCE().currentTappId

                    if (!SlitteApp.isChaynsApp()) return@postDelayed

                    // getCurrentFragment() may be null; the is-check skips that case along with
                    // any other fragment type.
                    navigationManager?.getCurrentFragment().let {
                        if (it is NewURLFragment) {
                            (it as NewURLFragment).webView?.let { chayns ->
                                chayns.reload()
                                chayns.onResume()
                                chayns.resumeTimers()
                                chayns.chaynsWebView.tappVisibilityChanged("onFocus")
                                setSelectedTabItem(currentTappId)
                                chayns.onLoggedInEvent(_event)
                            }
                        }
                    }
                } catch (ex: java.lang.Exception) {
                    ex.printStackTrace()
                }
            }, 0)
        } else {
            // Any other login state only offers the check-in dialog, and only while the app is in
            // the foreground.
            UIHandler?.postDelayed({
                if (SlitteApp.isActivityInForeground) {
                    showCheckInDialog()
                }
            }, 0)
        }
    }

    @Subscribe
    fun onLoggedOutEvent(_event: OnLoggedOutEvent?) {
        // After logout the mode always goes back to User. toggleUserMode runs only when the mode
        // actually changes.
        if (userMode != Globals.eUserModes.User) {
            userMode = Globals.eUserModes.User
            toggleUserMode()
        }

        if ((bottomNavigationView?.menu?.size() ?: 0) > 0)
            currentBottomTabs = null

        // If the current tapp can still be opened when logged out, the user stays on it. Otherwise
        // the app switches to the first tapp.
        if (TabManager.getINSTANCE().isTabAccessable(TabManager.getINSTANCE().currentTappId)) {
            return
        }

        if (showNoSitesView) {
            setShowNoSitesView(false, true)
        }

        onSelectTabEvent(OnSelectTapEvent(firstTappId, null, OnSelectTapEvent.TapEventType.FIRSTTAPP, false))
    }

    @Subscribe
    fun onAudioStreamStatusChange(_event: OnAudioStreamStatusChangedEvent) {
        Log.v(TAG, "onAudioStreamStatusChange", LogData().add("event", _event.status))

        SlitteApp.setPlayStream(_event.isIsPlaying)

        if (navigationManager?.chaynsLocationFragment != null) {
            navigationManager?.chaynsLocationFragment?.webView?.chaynsWebView?.let {
                // The radio info goes to the page only when the page registered
                // RADIO_INFO_CHANGED. A null errorType sends the status, anything else sends the
                // error type and description.
                if (it.hasCallback(ChaynsWebViewCallback.RADIO_INFO_CHANGED)) {
                    it.getCallback(ChaynsWebViewCallback.RADIO_INFO_CHANGED).callback(if (_event.errorType == null) GetRadioInfoCall.GetRadioInfoRetValue(
                        _event.streamUrl,
                        _event.status
                    ) else GetRadioInfoCall.GetRadioInfoRetValue(
                        _event.streamUrl,
                        _event.getErrorType(),
                        _event.getDescription()
                    ))
                }
            }
        }
    }
    @Subscribe
    fun onNFCReceivedFromService(_event: OnNFCReceivedFromSystemIntentEvent) {
        val navigationManager = this.navigationManager
        val f = navigationManager?.currentFragment
        // The fragment is read on the posting thread, but the block below reads navigationManager
        // again on a worker thread, so both may reflect different moments.
        TaskExecutor.executeAsynchronous {
            val webView =
                this.navigationManager?.chaynsLocationFragment?.webView
            // The location web view takes priority; the NewURLFragment check below runs only when
            // the location view is absent or not shown.
            if (webView != null && this.navigationManager!!.isShowLocation) {
                if (webView.isNFCRecognitionOn()) {
                    val recognitionIntent = Intent(SlitteApp.appContext, NFCRecognitionCheckService::class.java)
                    recognitionIntent.putExtra("INTENT_EXTRA_NFC_DATA", _event.intent)
                    recognitionIntent.putExtra("INTENT_EXTRA_INTERVAL", webView.chaynsWebView.nfcRecognitionInterval)
                    recognitionIntent.putExtra("INTENT_EXTRA_VIBRATE", webView.chaynsWebView.nfcRecognitionVibrate)
                    try {
                        SlitteApp.appContext?.startService(recognitionIntent)
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                    // Recognition hands the NFC intent to the service and returns without setting
                    // startedWithIntent, unlike the RFID path and the fall-through path. This
                    // holds even when startService throws, since the exception is only printed.
                    intent = null
                    return@executeAsynchronous
                } else if (webView.isNFCRfidCallbackOn()) {
                    // The RFID callback and the recognition service are exclusive: recognition
                    // wins when both flags are on.
                    val rfidData = NFCManager.getInstance().getRFID(_event.intent, true)
                    EventBus.getInstance().post(OnProCardEvent(rfidData))
                }
                intent = null
                startedWithIntent = true
                return@executeAsynchronous
            }

            if (f is NewURLFragment) {
                val newUrlWebView = f.webView
                if (newUrlWebView != null && newUrlWebView.isNFCRecognitionOn()) {
                    val recognitionIntent = Intent(SlitteApp.appContext, NFCRecognitionCheckService::class.java)
                    recognitionIntent.putExtra("INTENT_EXTRA_NFC_DATA", _event.intent)
                    recognitionIntent.putExtra("INTENT_EXTRA_INTERVAL", newUrlWebView.chaynsWebView.nfcRecognitionInterval)
                    recognitionIntent.putExtra("INTENT_EXTRA_VIBRATE", newUrlWebView.chaynsWebView.nfcRecognitionVibrate)
                    try {
                        SlitteApp.appContext?.startService(recognitionIntent)
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                    intent = null
                    return@executeAsynchronous
                } else if (newUrlWebView != null && newUrlWebView.isNFCRfidCallbackOn) {
                    val rfidData = NFCManager.getInstance().getRFID(_event.intent, true)
                    EventBus.getInstance().post(OnProCardEvent(rfidData))
                }
            }
            intent = null
            startedWithIntent = true
        }
    }

    @Subscribe
    fun onSlitteDataDownloadComplete(_event: OnUpdateCompleteEvent) {
        Log.v(TAG, "onSlitteDataDownloadComplete")
        runOnUiThread { updateFooter() }
        if (UIHandler != null) {
            // If UIHandler is null, the check-in dialog is never shown. The foreground check runs
            // after the 200 ms delay, so leaving the app meanwhile suppresses it.
            UIHandler!!.postDelayed({
                if (SlitteApp.isActivityInForeground) {
                    showCheckInDialog()
                }
            }, 200L)
        }
    }

    @Subscribe
    fun onKeyboardShown(_event: OnShowKeyboardEvent?) {
        if (_event == null) {
            return
        }

        if (_event.value > 0) {
            // Converts pixels to dp, e.g. 840 px at density 2.625 gives 320 dp. A value of 0 or
            // less keeps the previous height.
            keyboardHeightInDp = (_event.value.toFloat() / resources.displayMetrics.density).toInt()
        }
        // Layout is redone only on open/closed transitions; a repeated show event with a new
        // height updates keyboardHeightInDp but does not re-layout.
        if (_event.isShowing && !isKeyboardOpen) {
            isKeyboardOpen = true
            handleKeyboardOpened()
            handleScreenSizeChanged(true, 0)
        } else if (!_event.isShowing && isKeyboardOpen) {
            isKeyboardOpen = false
            // Reset before the handlers run, so they see a height of 0 on close.
            keyboardHeightInDp = 0
            handleKeyboardOpened()
            handleScreenSizeChanged(true, 0)
        }
    }

    @Subscribe
    fun onNetworkChangeEvent(_event: OnNetworkChangeEvent) {
        val state = _event.response
        // A disconnect leaves the snackbar as it is; only a reconnect hides it.
        if (!state.isConnected) {
            return
        }
        SnackbarManager.getINSTANCE().hideSnackbar()
    }

    @Subscribe
    fun onAppBackgroundUpdate(_event: OnAppBackgroundUpdate) {
        if (_event.isBgChange) {
            setContainerBackground()
        }
    }

    @Subscribe
    fun selectAlbumEvent(_event: OnSelectAlbumEvent) {
        Log.v(TAG, "selectAlbumEvent")
        val albumStrId = _event.selectedAlbum
        val intent = Intent(this, PhotoAlbumImagesActivity::class.java)
        var albumData: Album? = null
        // "\\d+" needs at least one digit, so an empty id takes the string lookup.
        if (albumStrId.matches("\\d+".toRegex()))
            albumData = DBAlbumsManager.getInstance().getAlbum(albumStrId.toLong())
        else
            albumData = DBAlbumsManager.getInstance().getAlbum(albumStrId)

        if (albumData == null) return
        intent.putExtra("INTENT_EXTRA_ALBUM_DATA", albumData)
        startActivity(intent)
    }

    @Subscribe
    fun onSelectTabEvent(_event: OnSelectTapEvent) {

        if (!SlitteApp.isChaynsApp) {
            return
        }

        // Only an explicit false blocks selection; if LoginManager has no instance, the comparison
        // is null and selection goes on.
        if (SettingsManager.getINSTANCE().isForceLogin && LoginManager.getInstance()?.isLoggedIn == false) {
            // user is not logged-in
            // and forced login option is active
            return
        }

        // When the intercom app starts for this tapp id, no other selection step runs.
        if (_event.tappID == 251441 && startIntercomApp(this@SlitteActivity)) {
            return
        }

        this.runOnUiThread { this.centerIcon?.visibility = View.GONE }

        if (slidingQRScannerLayout?.getPanelState() != SlidingUpPanelLayout.PanelState.COLLAPSED && !openScannerWithShortcut) this.closeSlidingQRScanner()

        this.restoreShowNoSitesView(_event.tappID)

        this.restoreQrScannerBounceInterval(_event.tappID)

        val tabManager = TabManager.getINSTANCE()

        // store the previous tab id before
        // setting the new tapp id
        previousTabId = tabManager.currentTappId

        val tapp = tabManager.getTapp(_event.tappID) ?: (SubTappManager.getINSTANCE().getSubTapp(_event.tappID) as Tab?)

        if (tapp == null) {
            return
        }

        if (this.isItemInBottomTabs(tapp) != null && IntercomThreadActivity.getInstance() != null) {
            IntercomThreadActivity.getInstance()?.finish()
        } else if (this.activityPaused) {
            // While paused, the event is kept and selection stops here, but the icon, scanner and
            // restore steps above have already run. When the tapp is in the bottom tabs and an
            // IntercomThreadActivity exists, that activity is finished and selection continues
            // even if paused.
            this.outStandingTappSelectEvent = _event
            return
        }

        this.outStandingTappSelectEvent = null

        // Only top-level tabs get the default status bar colour. Sub-tapps use the site colours,
        // and only once the location fragment exists.
        val tab = tabManager.getTapp(_event.tappID)
        if (tab != null) {
            setStatusBarColor(true)
        } else if (navigationManager != null && navigationManager!!.isChaynsLocationFragmentCreated) {
            // The status bar background is set only on API 23+, while the text colour below is set
            // on every level.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
                val colorMode = this.chaynsSiteColorMode
                val chaynsSiteViewColor = this.chaynsSiteViewColor

                if (colorMode != null && chaynsSiteViewColor != null)
                    SlitteApp.setStatusBarColor(this, getTappBackground(colorMode, chaynsSiteViewColor))
            }

            SlitteApp.setStatusBarTextColor(this, this.chaynsSiteColorMode === ColorManager.MODE.DARK)
        }

        runOnUiThread {
            if (SlitteApp.isChaynsApp) {
                if (tab != null) {
                    customBottomNavigationView?.selectTapp(tab.tappID)
                }

                // A tapp outside the bottom tabs clears the selection and marks item 4 instead.
                if (isItemInBottomTabs(tab) == null) {
                    clearBottomViewSelection()
                    setBottomViewSelectedItem(4)
                }
            }
        }

        val rlLefragmentContainerLayoutParams = rlFragmentContainer?.layoutParams
        val currentBottomLP = if (rlLefragmentContainerLayoutParams is RelativeLayout.LayoutParams) rlLefragmentContainerLayoutParams else null
        // The first tapp uses the infocenter bottom margin; every other tapp uses the shared
        // margin.
        val margin = if (_event.tappID != firstTappId)
            resources.getDimension(R.dimen.fragment_bottom_margin_other_tapps).toInt()
        else
            resources.getDimension(R.dimen.fragment_bottom_margin_infocenter).toInt()

        if (SlitteApp.isChaynsApp && currentBottomLP != null) {
            this.runOnUiThread {
                currentBottomLP.bottomMargin = margin
                rlFragmentContainer?.layoutParams = currentBottomLP
            }
        }

        runOnUI(Runnable {
            if (drawerLayout != null && drawerLayout!!.isDrawerOpen(Gravity.END)) {
                drawerLayout!!.closeDrawers()
            }
        })

        if (SlitteApp.isChaynsApp) {
            if (tapp.tappID == firstTappId) {
                var name = LoginManager.getInstance()!!.firstName
                var text = resources.getString(R.string.header_welcome_text)
                if (!TextUtils.isEmpty(LoginManager.getInstance()!!.lastName)) {
                    name = name + " " + LoginManager.getInstance()!!.lastName
                }
                if (!TextUtils.isEmpty(name)) {
                    // Fills the placeholder with "first last", e.g. "Welcome ##name##" with first
                    // A and last B gives "Welcome A B". With an empty name, the line below strips
                    // the placeholder.
                    text = text.replace("##name##", name!!)
                }
                setHeaderText(text.replace("##name##", ""), tapp.tappID)
            } else {
                val tabName = tapp.text
                setHeaderText(tabName, tapp.tappID)
            }

            val selectedTapp = tapp
            runOnUI (Runnable {
                // Tapp id -2 is the only one that hides the profile image.
                if (selectedTapp.tappID != -2) {
                    profileImage?.visibility = View.VISIBLE
                } else {
                    profileImage?.visibility = View.GONE
                }
            })

            if (SlitteApp.isChaynsApp) {
                setUserProfileImage(tapp.tappID == firstTappId)
                // The first tapp with its site view created may hide the error header. Every other
                // case shows it exactly when no network is available.
                if (this.isChaynsSiteViewCreated && tapp.tappID == firstTappId) {
                    showHideErrorHeader(false, preventShowError, !preventShowError)
                } else {
                    val isNetworkAvailable = NetworkUtils.isNetworkAvailable()
                    showHideErrorHeader(!isNetworkAvailable, force = !preventShowError)
                }
            }
        }

        if (tapp.tappID != firstTappId) {
            hideChaynsLogo()
        }

        // Runs after all header, margin and status bar updates have been queued.
        SelectTappTask(this, _event).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
    }

    @Subscribe
    fun onInstagramLoginDone(_event: OnInstaLoggedInEvent) {
        val response = AuthLoginResponse(AuthProvidersLoginCall.AuthProvider.Instagram, null)
        response.authorizationCode = _event.accessCode
        response.redirectURI = "https://login.example/redirect/v3/index.html"

        // A null canceled flag counts as a successful login.
        if (_event.canceled == true) {
            response.loginState = AuthProvidersLoginCall.LoginStates.Canceled.value
        } else {
            response.loginState = AuthProvidersLoginCall.LoginStates.Successful.value
        }

        LoginManager.getInstance()!!.login(response)
    }

    @Subscribe
    fun onPayPalLoginDone(_event: OnPaypalLoggedInEvent) {
        val response = AuthLoginResponse(AuthProvidersLoginCall.AuthProvider.PayPal, null)
        response.authorizationCode = _event.accessCode
        response.redirectURI = "https://login.example/redirect/v3/index.html"

        if (_event.canceled == true) {
            response.loginState = AuthProvidersLoginCall.LoginStates.Canceled.value
        } else {
            response.loginState = AuthProvidersLoginCall.LoginStates.Successful.value
        }

        LoginManager.getInstance()!!.login(response)
    }

    @Subscribe
    fun onAppleLoginDone(_event: OnAppleLoggedInEvent) {
        val loginResponse = AuthLoginResponse(AuthProvidersLoginCall.AuthProvider.Apple, null)
        loginResponse.authorizationCode = _event.accessCode
        loginResponse.redirectURI = "https://auth.example/v2/redirect/apple"

        // A null canceled flag counts as a successful login, since only an explicit true marks it
        // Canceled.
        if (_event.canceled == true) {
            loginResponse.loginState = AuthProvidersLoginCall.LoginStates.Canceled.value
        }
        else {
            loginResponse.loginState = AuthProvidersLoginCall.LoginStates.Successful.value
        }

        LoginManager.instance!!.login(loginResponse)
    }

    @Subscribe
    fun onSubTappChangedEvent(_event: OnSubTappChanged?) {
        // A sub-tapp change goes through the same path as a tabs change, including the paused
        // check below.
        onTabsChangedEvent(OnTabsChangedEvent(true))
    }

    @Subscribe
    fun onTabsChangedEvent(_event: OnTabsChangedEvent?) {
        Log.v(TAG, "onTabsChangedEvent")

        // While paused, no task runs; the change is only remembered in tappsChanged.
        if (activityPaused) {
            tappsChanged = true
            return
        }

        // The tabs refresh runs only in the chayns app, on the shared thread pool rather than the
        // serial AsyncTask executor.
        if (SlitteApp.isChaynsApp) {
            val task = TabsChangedTask(_event)
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)

        }
    }

    @Subscribe
    fun onDavidServerChangedEvent(event: OnDavidServerChangedEvent?) {
        if (event != null) {
            // Only the first tapp is told about the new server, and only if it is a NewURLFragment
            // whose web view has registered a DAVID_SERVER_CHANGE callback.
            val fragment = navigationManager?.getFragmentById(firstTappId)
            if (fragment is NewURLFragment) {
                val chaynsWebView = fragment.webView.chaynsWebView
                if (chaynsWebView.hasCallback(ChaynsWebViewCallback.DAVID_SERVER_CHANGE)) {
                    chaynsWebView.getCallback(ChaynsWebViewCallback.DAVID_SERVER_CHANGE).callback(DavidServerResponse(SlitteApp.defaultServer))
                }
            }
        }
    }

    private fun toggleAdminMode(_on: Boolean = true) {
        Log.v(TAG, "toggleAdminMode")

        // With no groups loaded there is nothing to switch, so the user mode stays as it is.
        if (SlitteApp.uACGroups == null) {
            return
        }

        var on = _on
        var success = false

        // Only group 1 entries whose state differs from the requested one are flipped; because
        // isActive != on, !isActive equals on, so on keeps its value.
        for (i in 0..SlitteApp.uACGroups!!.size - 1) {
            if (SlitteApp.uACGroups!![i].groupID == 1 && SlitteApp.uACGroups!![i].isActive != on) {
                on = !SlitteApp.uACGroups!![i].isActive
                SlitteApp.uACGroups!![i].isActive = on
                success = true
            }
        }

        // The user mode and NFC change only if at least one group 1 entry actually changed.
        if (success) {
            userMode = Globals.eUserModes.Admin
            disableNFC()
        }
    }

    private fun toggleUserMode() {
        Log.v(TAG, "toggleUserMode")

        // With a null group list the user mode stays unchanged; otherwise it becomes User even
        // when no group 1 entry exists.
        if (SlitteApp.uACGroups != null) {
            for (i in 0..SlitteApp.uACGroups!!.size - 1) {
                if (SlitteApp.uACGroups!![i].groupID == 1) SlitteApp.uACGroups!![i].isActive = false
            }

            userMode = Globals.eUserModes.User
            disableNFC()
        }
    }

    fun pullToRefresh(_on: Boolean, webviewType: ChaynsUIFactory.WebviewType?, tappId: Int) {
        navigationManager?.pullToRefresh(_on, webviewType, tappId)
    }

    // returns whether or not PTR is enabled
    fun isPTREnabled(webviewType: ChaynsUIFactory.WebviewType): Boolean {
        // Only the main web view can report pull-to-refresh as enabled; a missing navigation
        // manager also yields false.
        if (webviewType == ChaynsUIFactory.WebviewType.MAIN_WEBVIEW) {
            return navigationManager?.isPTREnabled ?: false
        }

        return false
    }

    /**
     * Reuse webviews to rerender the content by loading the current url again
     */
    fun reLoginOnChaynsLocation() {
        val webViewChaynsSite = navigationManager?.getChaynsLocationFragment()?.webView
        if (webViewChaynsSite != null) {
            if (navigationManager?.isShowLocation == true) {
                // add headers to request
                val additionalHTTPHeaders = HashMap<String, String>()
                // The Authorization header is added only when a web token exists, while the
                // version header is always sent.
                if (LoginManager.instance!!.webToken != null) {
                    additionalHTTPHeaders["Authorization"] = "Bearer " + LoginManager.instance!!.webToken
                }
                additionalHTTPHeaders["X-mychanys"] = "" + StaticMethods.getVersionCode(SlitteApp.appContext)


                webViewChaynsSite.let {
                    // The reload is posted to the UI thread, because this method may be called
                    // from another thread and the web view must be touched there.
                    this@SlitteActivity.runOnUiThread({ it.loadUrl(it.getUrl(), additionalHTTPHeaders, currentSiteId, false) })
                }
            }
        }
    }

    fun forceReRenderWebview() {
        val fragment = navigationManager?.currentFragment
        if (fragment is NewURLFragment) {
            fragment.forceRerenderWebview()
        }
    }

    private fun updateFooter() {
        var params: ViewGroup.LayoutParams?

        if (footer == null) {
            // The footer is inflated once; later calls only refresh its colors, texts, visibility
            // and listeners.
            val footerView = LayoutInflater.from(SlitteApp.appContext).inflate(R.layout.left_menu_footer, null, false)
            footer = footerView

            if (ColorManager.getINSTANCE() != null) {
                val footerBackgroundColor = ColorManager.getINSTANCE().menuFooterBackground
                val containerHeaderView = footer?.findViewById<View>(R.id.rlLeftMenuItemContainer)
                containerHeaderView?.setBackgroundColor(footerBackgroundColor)
            }

            val tappIcon = footer?.findViewById<IconTextView>(R.id.itvTappIcon)
            if (tappIcon != null) {
                tappIcon.setText(Iconify.IconValue.fa_cog.formattedName())
                tappIcon.setTextColor(ColorManager.getINSTANCE().menuInActiveIcon)
            }

            // The footer is attached only when it is first created, so it is never added if the
            // list does not exist yet at that point.
            if (tabsListView != null) {
                tabsListView?.addFooterView(footer)
            }
        }

        var footerTextColor = ColorManager.getINSTANCE().menuGroupArrow

        // In high text contrast mode outside the chayns app, the text is white in dark theme and
        // black in every other theme.
        if (!SlitteApp.isChaynsApp && SlitteApp.isHighTextContrastEnabled) {
            // text is basically always black, except the theme mode is set to Dark
            footerTextColor = if (SettingsManager.getINSTANCE().themeMode == ColorManager.MODE.DARK) Color.WHITE else Color.BLACK
        }

        val devider = footer?.findViewById<View>(R.id.vSectionDivider)
        params = devider?.layoutParams as? RelativeLayout.LayoutParams
        devider?.layoutParams = params

        val settings = footer?.findViewById<TextView>(R.id.tvSettings)
        settings?.setText(R.string.settings)
        settings?.setTextColor(footerTextColor)
        settings?.setTypeface(FontManager.NORMAL)
        settings?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                val prefs = Intent(this@SlitteActivity, SlittePreferenceActivity::class.java)
                startActivity(prefs)
                overridePendingTransition(R.anim.slide_in_from_right, R.anim.slide_out_to_left)
            }
        })

        val logout = footer?.findViewById<TextView>(R.id.tvLogin)
        // The logout entry is hidden when no user is logged in.
        if (!LoginManager.instance!!.isLoggedIn) {
            logout?.visibility = View.GONE
        }
        else {
            logout?.visibility = View.VISIBLE
            logout?.setText(R.string.slittepro_logout)
            logout?.setOnClickListener { LoginManager.instance!!.logout(false) }
        }
        logout?.setTextColor(footerTextColor)
        logout?.setTypeface(FontManager.NORMAL)

        val itemContainer = footer?.findViewById<View>(R.id.rlLeftMenuItemContainer)
        itemContainer?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                val prefs = Intent(this@SlitteActivity, SlittePreferenceActivity::class.java)
                startActivity(prefs)
                overridePendingTransition(R.anim.slide_in_from_right, R.anim.slide_out_to_left)
            }
        })

        val menuDivider = footer?.findViewById<View>(R.id.vLeftMenuDivider2)
        menuDivider?.visibility = View.VISIBLE

        val imprintContainer = footer?.findViewById<View>(R.id.rlFooterImprintContainer)
        imprintContainer?.visibility = View.VISIBLE
        imprintContainer?.background = null

        val imprint = footer?.findViewById<TextView>(R.id.tvImprint)
        imprint?.setTypeface(FontManager.NORMAL)
        // The imprint link shows only when imprint data exists with a positive tapp id.
        if (SettingsManager.getINSTANCE().imprint != null && SettingsManager.getINSTANCE().imprint.imprintTappId > 0) {
            imprint?.visibility = View.VISIBLE
            imprint?.setTextColor(footerTextColor)
            imprint?.setOnClickListener {
                // The imprint data is read again at click time, so the link opens the current tapp
                // id.
                val imprintData = SettingsManager.getINSTANCE().imprint
                instance?.onSelectTabEvent(OnSelectTapEvent(imprintData.imprintTappId, imprintData.imprintParam, OnSelectTapEvent.TapEventType.TAPPID, false, true))
            }
        }
        else {
            imprint?.visibility = View.GONE
        }

        val privacy = footer?.findViewById<TextView>(R.id.tvPrivacy)
        privacy?.setTypeface(FontManager.NORMAL)
        // The privacy link uses the same imprint data but needs its own positive privacyTappId.
        if (SettingsManager.getINSTANCE().imprint != null && SettingsManager.getINSTANCE().imprint.privacyTappId > 0) {
            privacy?.visibility = View.VISIBLE
            privacy?.setTextColor(footerTextColor)
            privacy?.setOnClickListener(View.OnClickListener { view ->
                val imprint = SettingsManager.getINSTANCE().imprint
                onSelectTabEvent(OnSelectTapEvent(imprint.privacyTappId, imprint.privacyParam, OnSelectTapEvent.TapEventType.TAPPID, false, true))
            })
        }
        else {
            privacy?.visibility = View.GONE
        }

        // filler that pushes the footer to the bottom when the list is shorter than the screen
        var footerPlaceholder = footer?.findViewById<View>(R.id.vFooterPlaceholder)
        val display = windowManager.defaultDisplay
        val size = Point()
        display.getSize(size)

        // Example: a screen height of 1920, a list height of 1200 and a child height of 150 give
        // 1920 - (1200 + 2*150) = 420 px of filler.
        var height = (size.y - (TabManager.getINSTANCE().totalListHeight + 2 * resources.getDimension(R.dimen.menu_child_height))).toInt()
        params = footerPlaceholder?.layoutParams

        // When the list fills the screen or more, the height is zero or negative and the
        // placeholder keeps its previous height.
        if (height > 0 && params != null) {
            // there are only few tapps, so the filler takes the remaining space
            params.height = height
            footerPlaceholder?.layoutParams = params
        }
    }

	fun addToHistory(event: OnSelectTapEvent) {
		// Selections replayed from the history are not added again, so stepping back does not push
		// the same tapp on top once more.
		if (event.isSelectFromHistory) {
			return
		}

		val tappIdToAdd = event.tappID

		val tapp = TabManager.getINSTANCE().getTapp(tappIdToAdd)
		if (tapp != null) {
			val url = tapp.url
			if (!TextUtils.isEmpty(url)) {
				if (url.lowercase(Locale.ROOT).contains("skiponbackhistory=1")) {
					return
				}
			}
			// Removing an id before adding it moves a repeated tapp to the end, so each id appears
			// once with the most recent last. When lastTapps is null nothing is recorded.
			if (lastTapps != null && lastTapps!!.contains(tappIdToAdd)) {
				lastTapps!!.remove(tappIdToAdd)
			}
			lastTapps?.add(tappIdToAdd)
		}

	}

	/**
	 * send task into background
	 */
	private fun exit() {
		Log.v(TAG, "exit")

		val event = OnStopDataTransferEvent()
		EventBus.getInstance().post(event)

		// The Intercom activity is moved back too, so neither task stays in the foreground.
		IntercomThreadActivity.getInstance()?.moveTaskToBack(true)
		moveTaskToBack(true)
		SlitteApp.setAppFromBackground(true)
		// A running stream is stopped when the app goes to the background, and the service manager
		// records that the stop was sent.
		if (SlitteApp.isPlayStream()) {
			val serviceIntent = Intent(this, AudioStreamService::class.java)
			serviceIntent.action = "com.Renrivo.android.slitte.STOP_STREAM"
			serviceIntent.putExtra("INTENT_EXTRA_STREAM_URL", "stop")
			startService(serviceIntent)
			SingletonServiceManager.INSTANCE!!.audioStreamService = true
		}
	}


	fun handleSelectFileActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
		if (requestCode == 0x10 && mFilePathCallback != null) {
			var results: Array<Uri>? = null
			// Check that the response is a good one
			if (resultCode == Activity.RESULT_OK) {
				if (data?.getDataString() != null) {
					results = arrayOf(Uri.parse(data.getDataString()))
				} else {
					// If there is not data, then we may have taken a photo
					results = arrayOf(Uri.parse(mCameraPhotoPath))
					// The camera path is used once, then cleared, so a later result without data
					// cannot reuse an old photo path.
					mCameraPhotoPath = null
				}
			}

			// On cancel or failure results stays null, and null is still delivered so the waiting
			// callback is always released. Clearing it afterwards makes sure it receives a value
			// only once.
			mFilePathCallback!!.onReceiveValue(results)
			mFilePathCallback = null
		}
	}


	private fun handleSignInResult(completedTask: Task<GoogleSignInAccount>) {
		try {
			val account = completedTask.getResult(ApiException::class.java)

			// Signed in successfully
			if (account != null) {
				// Without an id token no login call is made at all, neither success nor error.
				val idToken = account.idToken
				if (idToken != null) {
					val authLoginResponse = AuthLoginResponse(
						AuthProvidersLoginCall.AuthProvider.Google,
						idToken
					)
					authLoginResponse.loginState = AuthProvidersLoginCall.LoginStates.Successful.value
					LoginManager.getInstance()!!.login(authLoginResponse)
				}
			}
		} catch (e: ApiException) {
			val authLoginResponse = AuthLoginResponse(AuthProvidersLoginCall.AuthProvider.Google, null)
			authLoginResponse.error = e.message
			// Status code 12501 is reported as a cancelled login
			if (e.statusCode == 12501)
				authLoginResponse.loginState = AuthProvidersLoginCall.LoginStates.Canceled.value
			else
				authLoginResponse.loginState = AuthProvidersLoginCall.LoginStates.Error.value
			LoginManager.getInstance()!!.login(authLoginResponse)
			Log.e(TAG, e, "handleSignInResult:error")
		}

	}

	fun recalculateViews() {
		// The fragment is read on the calling thread before the runnable is posted.
		val frag = if (navigationManager == null)  null else navigationManager!!.currentFragment
		runOnUiThread(RecalculateViewsRunnable(frag))
	}

	fun checkReloadAdminModeTapp() {
		runOnUiThread {
			val currentFragment = if (navigationManager == null) null else navigationManager!!.currentFragment
			if (currentFragment != null && currentFragment is NewURLFragment) {
				val newURLFragment = currentFragment as NewURLFragment?
				val webView = newURLFragment!!.getWebView()
				webView?.checkAdminReload()
			}
		}
	}

	private fun scheduleUpdate() {
		Log.v(TAG, "scheduleUpdate")
		// On the first start all data is requested once
		UIHandler?.postDelayed({
			if (!Preferences.getPreference(SlitteApp.getAppContext(), "first_start", true)) {
				return@postDelayed
			}

			val msgIntent = SlitteDataService.DataIntentFactory.createDataRequestIntent(Globals.eDataTypes.All)
			startService(msgIntent)

			Preferences.setPreference(SlitteApp.getAppContext(), "first_start", false)
		}, 2000)
	}

	/**
	 * Accepts text that parses as a JSON object or as a JSON array. Anything else returns false.
	 */
	private fun isJSONValid(test: String): Boolean {
		try {
			JSONObject(test)
		} catch (ex: JSONException) {
			try {
				JSONArray(test)
			} catch (ex1: JSONException) {
				return false
			}

		}

		return true
	}


	fun iconAsBitmap(iconName: String?, big: Boolean, shadow: Boolean, style: Iconify.FAIconStyle?): Bitmap? {
		var model: Bitmap? = null
		try {
			// This value becomes the text size of the glyph, not a margin.
			val iconTextSize = if (big) resources.getDimensionPixelSize(R.dimen.bottom_navigation_icon_font_size_big) else resources.getDimensionPixelSize(R.dimen.bottom_navigation_icon_font_width)

			val faIcon = FAIconManager.getInstance(applicationContext).getFAIcon(iconName)
			var iconStyle = faIcon.styles[0] as Iconify.FAIconStyle

			// The requested style is used only if the icon lists it. Otherwise the icon's first
			// style is the fallback.
			if (style != null && faIcon.styles != null && faIcon.styles.size > 0) {
				for (stylee in faIcon.styles) {
					if (style!!.name == stylee.name) {
						iconStyle = style!!
						break
					} else {
						iconStyle = faIcon.styles[0] as Iconify.FAIconStyle
					}
				}
			}


			val textPaint = TextPaint()
			textPaint.typeface = Iconify.getTypeface(applicationContext, iconStyle)

			textPaint.style = Paint.Style.FILL_AND_STROKE


			textPaint.textAlign = Paint.Align.CENTER
			textPaint.isUnderlineText = false
			val chars = java.lang.String.valueOf(faIcon.unicode)
			textPaint.isAntiAlias = true
			val bounds = Rect()
			// "ts-intercom" gets text 25 px larger and a bitmap 25 px wider than the other icons.
			textPaint.textSize = (if (!iconName.equals("ts-intercom", ignoreCase= false)) iconTextSize else iconTextSize + 25).toFloat()

			textPaint.getTextBounds(chars, 0, 1, bounds)


			val fm = textPaint.fontMetrics
			// Height comes from ascent to descent, so any glyph of the font fits vertically. Width
			// comes from the measured bounds of the single character.
			val textHeight = fm.descent - fm.ascent
			var width = bounds.right
			if (iconName.equals("ts-intercom", ignoreCase= false)) width += 25
			val height = textHeight.toInt()
			model = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
			val icon = IconAsBitmapIcon(this, textPaint, chars, bounds, width, height, faIcon, iconStyle, this, faIcon, -1, iconStyle).sizeRes(width, height)

			val canvas = Canvas(model)
			icon.draw(canvas)
			icon.sizeRes(width, height)
		} catch (ex: Exception) {
			ex.printStackTrace()
		}

		return model
	}
	private fun setCurrentGyroY(gyroX: Float, gyroY: Float) {
		currentGyroY = gyroY
		currentGyroX = gyroX
	}

	fun restoreShowNoSitesView(tappId: Int) {
		// Only the tapp that saved the state gets its saved value back. Every other tapp hides the
		// view, and nothing is saved here.
		if (tappId == mNotSitesViewTappId) {
			setShowNoSitesView(showNoSitesView, false)
		} else {
			setShowNoSitesView(false, false)
		}
	}

	fun setShowNoSitesView(value: Boolean, save: Boolean) {
		if (!SlitteApp.isChaynsApp()) {
			return
		}

		if (save) {
			// Only the first saving call claims the tapp id. Later saves change the stored flag
			// but not the tapp that owns it.
			if (mNotSitesViewTappId == -1) {
				mNotSitesViewTappId = TabManager.getINSTANCE().currentTappId
			}
			showNoSitesView = value
		}
		showHideNoSiteView(value)

	}

	/**
	 * Lays the promote-scanner image (shown with the scanner bounce) out again after a
	 * configuration change, so it takes the new screen size.
	 */
	private fun resizeBounceQrView() {
		findViewById<ImageView>(R.id.ivPromoteScanner)?.requestLayout()
	}

	private fun showHideNoSiteView(show: Boolean) {
		runOnUiThread {
			try {
				val ivPromoteScanner = findViewById<ImageView>(R.id.ivPromoteScanner) ?: return@runOnUiThread
				ivChaynsLogo ?: return@runOnUiThread

				if (!show) {
					ivChaynsLogo!!.visibility = View.GONE
					ivPromoteScanner.visibility = View.GONE
					return@runOnUiThread
				}

				// Showing only works while the first tab is selected. On any other tab a show
				// request leaves both views as they were.
				if (customBottomNavigationView != null && customBottomNavigationView!!.currentTabIndex == 0) {
					ivChaynsLogo!!.visibility = View.VISIBLE
					ivPromoteScanner.visibility = View.VISIBLE
					slidingQRScannerLayout?.setScannerBounceInterval(qrScannerBounceInterval)
				}

			} catch (ex: Exception) {
				Log.w(TAG, ex.message)
			}
		}
	}

	private fun enableNFC() {
		Log.v(TAG, "enableNFC")
		try {
			val nfcDetected = IntentFilter(NfcAdapter.ACTION_TAG_DISCOVERED)
			nfcDetected.addCategory(Intent.CATEGORY_DEFAULT)
			val nfcTechDetected = IntentFilter(NfcAdapter.ACTION_TECH_DISCOVERED)
			val writeIntentFilters = arrayOf(nfcDetected, nfcTechDetected)
			// FLAG_ACTIVITY_SINGLE_TOP lets tag intents reach this running activity instead of
			// stacking a new instance.
			val pendingIntent = PendingIntent.getActivity(
				this, 0,
				Intent(this, this::class.java).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP), 0
			)
			val writeTechLists = arrayOf(arrayOf("android.nfc.tech.MifareUltralight"))

			val nfcAdapter = NfcAdapter.getDefaultAdapter(this)
			nfcAdapter?.enableForegroundDispatch(
				this,
				pendingIntent,
				writeIntentFilters,
				writeTechLists
			)
		} catch (e: Exception) {
			e.printStackTrace()
			Log.e(TAG, "enableNFC", LogData().add("ex_message", e.message))
		}

	}

	private fun disableNFC() {
		Log.v(TAG, "disableNFC")
		// When NFC is set to always enabled, foreground dispatch is kept after pause.
		if (SlitteApp.getAppModeSettings().isNFCAlwaysEnabled()) {
			return
		}
		val nfcAdapter = NfcAdapter.getDefaultAdapter(this)
		if (nfcAdapter != null) {
			try {
				nfcAdapter.disableForegroundDispatch(this)
			} catch (e: Exception) {
				e.printStackTrace()
			}

		}

	}


	fun hideWebviewScreenshot() {
		// isAnimating blocks a second run while the slide-out is still playing.
		if (screenshot == null || isAnimating) {
			return
		}
		if (rlMainContent == null) {
			return
		}


		val bitmapFromView = getBitmapFromView(rlMainContent!!)
		if (bitmapFromView == null) {
			return
		}

		isAnimating = true

		val animators = ArrayList<ObjectAnimator>()
		// The screenshot moves up by the full height of the main content, which puts it off
		// screen, while the shadow fades out over 600 ms.
		val translationY = ObjectAnimator.ofFloat(screenshot, "y", (bitmapFromView.height * -1).toFloat())
		val fadeOut = ObjectAnimator.ofFloat(shadowBackground, "alpha", 0f)

		val set = AnimatorSet()
		animators.add(translationY)
		animators.add(fadeOut)
		val arrAnimators = animators.toTypedArray()
		set.playTogether(*arrAnimators)

		set.duration = 600
		set.addListener(object : Animator.AnimatorListener {
			override fun onAnimationStart(animator: Animator) {

			}

			override fun onAnimationRepeat(animator: Animator) {

			}

			override fun onAnimationCancel(animator: Animator) {

			}

			// At the end both overlays are hidden, and the ImageView children of the main content
			// are removed.
			override fun onAnimationEnd(animator: Animator) {
				shadowBackground?.visibility = View.GONE
				screenshot!!.visibility = View.GONE
				isAnimating = false
				val layout = rlMainContent
				val childCount = layout?.childCount ?: 0
				if (childCount <= 0) {
					return
				}
				for (i in 0 until childCount) {
					val child = rlMainContent!!.getChildAt(i)
					if (child is ImageView) {
						rlMainContent!!.removeView(child)
					}
				}
			}
		})

		set.start()


	}


	internal fun takeScreenshots() {
		// The delay is 50000 ms, which is 50 seconds.
		UIHandler?.postDelayed(TakeScreenshotsRunnable(this),  50000) // timer to make screenshot
	}

	private fun getBitmapFromView(view: View): Bitmap? {
		val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
		val canvas = Canvas(bitmap)
		view.draw(canvas)
		return bitmap
	}

	private fun handleScreenShotIntent(startIntent: Intent?) {
		if (startIntent == null) return
		when (startIntent.action) {
			"com.Renrivo.android.slitte.CreateScreenshots" -> {
				var alias: String? = null
				var password: String? = null

				if (startIntent.hasExtra("login_alias")) {
					alias = startIntent.getStringExtra("login_alias")
				}

				if (startIntent.hasExtra("login_password")) {
					password = startIntent.getStringExtra("login_password")
				}

				// Only the alias is logged; the password never goes to the log.
				Log.d(TAG, "Create Screenshots", LogData().add("alias", alias))

				// The login path needs both credentials. If either is missing, screenshots are
				// taken without logging in.
				if (alias != null && password != null) {
					if (UIHandler != null) UIHandler!!.postDelayed(ScreenShotLoginRunnable(this, alias, password), 1000)
				} else
					takeScreenshots()


			}
		}
	}
    /**
     * This prefers the pseudo QR image on the first tab, then the user image, then the
     * placeholder. The default argument is evaluated at each call.
     */
    private fun setUserProfileImage(isFirstTapp: Boolean = isFirstTabSelected) {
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
        if (!SlitteApp.isGooglePlayServicesAvailable) {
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
            .header("User-Agent", SlitteApp.userAgent)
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
   private fun setChaynsIconColor() {
      val color: Int =
              if (SlitteApp.isDarkModeOn(this)) Color.WHITE else ContextCompat.getColor(
                      this,
                      R.color.chayns_app_main_color
                                                                                       )
      headerLogo?.drawable?.colorFilter = BlendModeColorFilterCompat.createBlendModeColorFilterCompat(
              color,
              BlendModeCompat.SRC_ATOP
                                                                                                     )
   }

   override fun getScrollY(): Float {
      return 0f
   }

   override fun onTappScroll(_scrollY: Int, currentScrollPosition: Int) {}

   override fun onAccuracyChanged(sensor: Sensor, accuracy: Int) {}

   fun openSlidingQRScanner() {
      openSlidingQRScanner(null)
   }

   fun openSlidingQRScanner(type1: QRScanCall.CodeType?) {
      openSlidingQRScanner(type1, null)
   }

   fun selectSmartClient() {
      selectSmartClient(false)
   }

   private class WentToBackgroundTask : AsyncTask<Void?, Void?, Void?>() {
      protected override fun doInBackground(vararg params: Void?): Void? {
         Log.v(TAG, "WentToBackgroundTask")
         val activityManager = SlitteApp.appContext?.getSystemService(Context.ACTIVITY_SERVICE) as? ActivityManager
         if (activityManager != null) {
            val procInfos = activityManager.runningAppProcesses
            if (procInfos != null) {
               for (processInfo in procInfos) {
                  if (processInfo.importance == IMPORTANCE_FOREGROUND && processInfo.processName == SlitteApp.appContext?.packageName) {
                     Log.v(TAG, "WentToBackgroundTask - App in Foreground")
                     return null
                  }
               }
            } else {
               return null
            }
         }
         SlitteApp.isReloadOnForeGround = true
         SlitteApp.setIsSplashscreenGetSlitteData(false)
         return null
      }
   }

   private class StopAppTask : AsyncTask<Void?, Void?, Void?>() {
      protected override fun doInBackground(vararg params: Void?): Void? {
         Log.v(TAG, "StopAppTask")
         val activityManager = SlitteApp.appContext?.getSystemService(Context.ACTIVITY_SERVICE) as? ActivityManager
         val audio_service = Intent(SlitteApp.appContext, AudioStreamService::class.java)
         audio_service.action = "com.Renrivo.android.slitte.STOP_STREAM"
         if (activityManager != null) {
            val procInfos = activityManager.runningAppProcesses
            if (procInfos == null) {
               if (!Preferences.getPreference(
                               SlitteApp.appContext,
                               "PREF_AUDIO_PLAY_IN_BACKGROUND",
                               false
                                             ) && SlitteApp.isPlayStream()
               ) {
                  try {
                     SlitteApp.appContext?.startService(audio_service)
                     SingletonServiceManager.isAudioStreamService = true
                     SlitteApp.setPlayStream(false)
                  } catch (e: Exception) {
                     e.printStackTrace()
                  }
               }
               SlitteApp.appContext?.stopService(Intent(SlitteApp.appContext, AppStartAudioService::class.java))
               return null
            } else {
               for (processInfo in procInfos) {
                  if (processInfo.importance == IMPORTANCE_FOREGROUND && processInfo.processName == SlitteApp.appContext?.packageName) {
                     return null
                  }
               }
            }
         }
         if (!Preferences.getPreference(
                         SlitteApp.appContext,
                         "PREF_AUDIO_PLAY_IN_BACKGROUND",
                         false
                                       )
         ) {
            try {
               SlitteApp.appContext?.startService(audio_service)
               SlitteApp.setPlayStream(false)
            } catch (e: Exception) {
               e.printStackTrace()
            }
         }
         SlitteApp.appContext?.stopService(Intent(SlitteApp.appContext, AppStartAudioService::class.java))
         return null
      }
   }

   open inner class ChaynsLocationWebChromeClient() : WebChromeClient() {
      private var mCallback: CustomViewCallback? = null
      private var customViewContainer: FrameLayout? = null
      private var mVideoProgressView: View? = null

      /** Non-fullscreen view.  */
      private var mTempCustomView: View? = null
      private var mOriginalSystemUiVisibility = 0
      var isFullscreen = false

      override fun onHideCustomView() {
         super.onHideCustomView()
         if (mTempCustomView == null) {
            isFullscreen = false
            return
         } else {
            if (customViewContainer != null) {
               // Remove the custom view from its container.
               customViewContainer?.removeView(mTempCustomView)
               mTempCustomView = null
               customViewContainer?.systemUiVisibility = mOriginalSystemUiVisibility
            }
            if (mCallback != null) {
               // Call the custom view callback to hide the custom view.
               mCallback?.onCustomViewHidden()
               mCallback = null
            }
            Handler().postDelayed({
               if (window?.decorView != null) {
                  window.decorView.systemUiVisibility =
                          SystemUiUtil.getFullscreen(window.decorView.systemUiVisibility, true)
               }
            }, 500)
         }
      }

      override fun getDefaultVideoPoster(): Bitmap {
         return Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888)
      }

      override fun getVideoLoadingProgressView(): View? {
         if (mVideoProgressView == null) {
            val inflater = LayoutInflater.from(this@SlitteActivity)
            mVideoProgressView = inflater.inflate(R.layout.video_loading_progress, null)
         }
         return mVideoProgressView
      }

      override fun onShowCustomView(view: View, callback: CustomViewCallback) {
         super.onShowCustomView(view, callback)
         if (mTempCustomView != null) {
            callback.onCustomViewHidden()
            return
         }
         isFullscreen = true
         mTempCustomView = view
         callback.onCustomViewHidden()
      }
   }

   inner class MyWebViewClient : WebViewClient() {
      private var isRedirected = false
      var didLocationWebViewError = false
      var updateHistoryCallback: ValueCallback<String>? = null
      override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
         isRedirected = true
         if (url.startsWith("tel:")) {
            val intent = Intent(Intent.ACTION_DIAL, Uri.parse(url))
            view.context.startActivity(intent)
            return true
         } else if (url.startsWith("mailto:")) {
            val mt = MailTo.parse(url)
            val i = Intent(Intent.ACTION_SEND)
            i.type = "text/plain"
            i.putExtra(
                    Intent.EXTRA_EMAIL,
                    if (mt.to == null) arrayOf() else mt.to.split(",".toRegex())
                            .toTypedArray()
                      )
            i.putExtra(
                    Intent.EXTRA_CC,
                    if (mt.cc == null) arrayOf() else mt.cc.split(",".toRegex())
                            .toTypedArray()
                      )
            i.putExtra(Intent.EXTRA_SUBJECT, if (mt.subject == null) "" else mt.subject)
            i.putExtra(Intent.EXTRA_TEXT, if (mt.body == null) "" else mt.body)
            view.context.startActivity(i)
            return true
         }

         try {
            if (url.startsWith("intent://")) {
               val context = view.context
               val intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME)
               if (intent != null) {
                  intent.addCategory(Intent.CATEGORY_BROWSABLE)
                  intent.component = null
                  intent.selector = null
                  val packageManager = context.packageManager
                  val info = packageManager.resolveActivity(
                          intent,
                          PackageManager.MATCH_DEFAULT_ONLY
                                                           )
                  if (Objects.requireNonNull(intent.scheme) == "https" || intent.scheme == "http") {
                     view.loadUrl(intent.getStringExtra("browser_fallback_url"))
                     return true
                  }
                  if (info != null) {
                     context.startActivity(intent)
                  } else {
                     val fallbackUrl = intent.getStringExtra("browser_fallback_url")
                     val browserIntent = Intent(
                             Intent.ACTION_VIEW,
                             Uri.parse(fallbackUrl)
                                               )
                     context.startActivity(browserIntent)
                  }
                  return true
               }
               return false
            }
         } catch (e: Exception) {
            e.printStackTrace()
            Log.e(TAG, e, "shouldOverrideUrlLoading")
            return false
         }
         if (url.startsWith("chayns-60021-08989")) {
            val uri = Uri.parse(url)
            if (uri.authority != null && uri.authority.equals("selectTapp", ignoreCase = true)) {
               var query: String? = null
               if (uri.getQueryParameter("query") != null) {
                  query = uri.getQueryParameter("query")
               }
               if (uri.getQueryParameter("InternalName") != null) {
                  val test = uri.getQueryParameter("InternalName")
                  onSelectTabEvent(
                          OnSelectTapEvent(
                                  test,
                                  query,
                                  OnSelectTapEvent.TapEventType.NAME
                                          )
                                  )
               } else if (uri.getQueryParameter("ShowName") != null) {
                  val test = uri.getQueryParameter("ShowName")
                  onSelectTabEvent(
                          OnSelectTapEvent(
                                  test,
                                  query,
                                  OnSelectTapEvent.TapEventType.TEXT
                                          )
                                  )
               } else if (uri.getQueryParameter("TappID") != null) {
                  val _TAppID = uri.getQueryParameter("TappID")
                  var tAppID = -1
                  try {
                     tAppID = _TAppID!!.toInt()
                  } catch (e: Exception) {
                     e.printStackTrace()
                  }
                  if (tAppID > 0) {
                     onSelectTabEvent(
                             OnSelectTapEvent(
                                     tAppID,
                                     query,
                                     OnSelectTapEvent.TapEventType.TAPPID,
                                     false
                                             )
                                     )
                  }
               } else if (uri.getQueryParameter("Position") != null) {
                  val test = uri.getQueryParameter("Position")
                  onSelectTabEvent(
                          OnSelectTapEvent(
                                  test,
                                  query,
                                  OnSelectTapEvent.TapEventType.POSITION
                                          )
                                  )
               }
            }
            return true
         }
         try {
            val url_url = URL(url)
            val url_host = url_url.host
            val last_url_url = URL(lastVisitedUrl)
            val last_url_host = last_url_url.host
            if (last_url_host != null && url_host != null) {
               if (!last_url_host.equals(url_host, ignoreCase = true)) // Wenn host von URL nicht mit dem Host unserer Smartclient spec.URL übereinstimmt, dann Custom Tab öffnen
               {
                  SlitteApp.openCustomTabIntent(view.context, false, url)
                  return true
               }
            }
         } catch (e: Exception) {
            Log.e(TAG, e, "None parsable URL", LogData().add("URL", url))
         }
         return !(url.startsWith("http://") || url.startsWith("https://"))
      }

      override fun onPageStarted(view: WebView, url: String, favicon: Bitmap?) {
         isRedirected = false
         didLocationWebViewError = false
         showLocationOutAnimation = true
      }

      override fun onPageFinished(view: WebView, url: String) {
         // a page that loaded without error takes the error page away again (e.g. after its retry button)
         if (!didLocationWebViewError) {
            navigationManager?.chaynsLocationFragment?.takeIf { it.isAdded }?.hideErrorPage()
         }
         if (!isRedirected) {
            pbChaynsWebview?.visibility = View.GONE
            isRedirected = true
            var count = Preferences.getPreference(
                    SlitteApp.appContext,
                    currentSiteId,
                    0
                                                 )
            count += 1
            if (currentSiteId != null) {
               Preferences.setPreference(
                       SlitteApp.appContext,
                       currentSiteId,
                       count
                                        )
            }
            if (!TextUtils.isEmpty(url) && url == "about:blank") {
               view.clearHistory()
            } else if (centerIcon != null) {
               centerIcon?.visibility = View.GONE
            }
         }
         runOnUiThread {
            if (chaynsCodesWebView != null && chaynsCodesWebView?.onPageFinishedInterface != null) {
               chaynsCodesWebView?.onPageFinishedInterface!!.onPageFinished()
            }
         }
         preLoadPagesStatus[smartClientTappId] = true
         handleScreenShotIntent(intent)
      }

      override fun doUpdateVisitedHistory(view: WebView, url: String, isReload: Boolean) {
         if (lastVisitedUrl != null && lastVisitedUrl == url) {
            return
         }
         lastVisitedUrl = url
         ChaynsScreenRecordingFactory.getInstance().currentVisitedUrl = url
         super.doUpdateVisitedHistory(view, url, isReload)
         if (!isReload) {
            updateHistoryCallback?.onReceiveValue(url)
         }
      }

        override fun onReceivedSslError(view: WebView, handler: SslErrorHandler, error: SslError) {

            try {
                // Only a valid, trusted certificate issued to another name is checked against the names below
                if (error.primaryError != SslError.SSL_IDMISMATCH) {
                    handler.cancel()
                    return
                }

                val cName = error.getCertificate().getIssuedTo().getCName()
                val isDevServer = error.getCertificate().getIssuedTo().cName.equals("*.chayns.net", ignoreCase = true)
                if (isDevServer) {
                    handler.proceed()
                    return
                }

                // A certificate issued to one of the David servers is accepted
                val iterator = LoginManager.serversMap.entries.iterator()
                while (iterator.hasNext()) {
                    val entry = iterator.next()
                    val url = URL(entry.value)
                    if (cName.equals(url.authority, ignoreCase = true) || cName.equals(url.host, ignoreCase = true)) {
                        handler.proceed()
                        return
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
            handler.cancel()
        }

        override fun onReceivedError(view: WebView, request: WebResourceRequest, error: WebResourceError) {
            if (externalUrl == null || view.url != request.getUrl().toString()) {
                if (request.method != "GET") {
                    return
                }

                if (request.url.lastPathSegment == null) {
                    return
                }

                // Only errors of .html pages are handled here
                if (request.url.lastPathSegment == null || !request.url.lastPathSegment!!.contains(".") || request.url.lastPathSegment!!.substring(request.url.lastPathSegment!!.indexOf(".")) != ".html") {
                    return
                }
            }

            val data = LogData()
            data.add("request_uri", request.url.toString())
            data.add("error", error.description.toString())
            Log.d(TAG, "onReceivedError", data)
            didLocationWebViewError = true
            var navigationManager: BaseNavigationManager? = this@SlitteActivity.navigationManager
            if (navigationManager != null) {
                val chaynsLocationFragment = navigationManager!!.getChaynsLocationFragment()
                if (chaynsLocationFragment != null) {
                    chaynsLocationFragment!!.showErrorPage()
                }
            }
        }
   }

   override fun showActionBar() {}

    // endregion

    private class TabsChangedTask internal constructor(var _event: OnTabsChangedEvent?) : AsyncTask<Void, Void, ArrayList<TabGroup>?>() {

        override fun doInBackground(vararg params: Void): ArrayList<TabGroup>? {

            SubTappManager.getINSTANCE().checkSubTapps()
            AppCacheManager.getINSTANCE().checkCache()

            val tabGroups = TabManager.getINSTANCE().tabGroups
            return if (tabGroups == null || tabGroups.size == 0) {
                null
            } else tabGroups

        }

        override fun onPostExecute(tabs: ArrayList<TabGroup>?) {

            val activity = SlitteActivity.instance ?: return
            if ((tabs?.size ?: 0) == 0) {
                return
            }

            val oldTab = activity.currentTabName

            // region Create tab structure
            activity.loadTabs(false)
            // endregion

            // Select the first tapp when no bottom tabs are shown
            if (SlitteApp.isChaynsApp()) {

                val customBottomNavigationView = activity.customBottomNavigationView
                val length = customBottomNavigationView?.bottomTabs?.size ?: 0

                if (length <= 0) {
                    activity.onSelectTabEvent(OnSelectTapEvent(firstTappId, null, OnSelectTapEvent.TapEventType.FIRSTTAPP, false))
                }
            } else {
                if (activity.bottomNavigationView!!.getMenu().size() <= 0) {
                    activity.onSelectTabEvent(OnSelectTapEvent(firstTappId, null, OnSelectTapEvent.TapEventType.FIRSTTAPP, false))
                }
            }

            // region User & Admin Mode
            run {
                val currentTab = TabManager.getINSTANCE().currentTappId
                if (currentTab <= 0 && currentTab != -2) {
                    val context = instance
                    if (context == null || context.resources == null || currentTab != context.resources.getInteger(R.integer.david3_tappid)) {
                        activity.onSelectTabEvent(OnSelectTapEvent(firstTappId, null, OnSelectTapEvent.TapEventType.FIRSTTAPP, false))
                    }
                }

                if (activity.userMode == Globals.eUserModes.Admin && !SlitteApp.isInUACGroup(1)) {
                    activity.toggleUserMode()
                }
            }
            // endregion User & Admin Mode
            if (_event != null && _event!!.isOnlyLeftMenuChange()) {
                activity.onSelectTabEvent(OnSelectTapEvent(oldTab, null, OnSelectTapEvent.TapEventType.UNKNOWN))
                return
            }

            UIHandler?.postDelayed({
                activity.hideWaitCursor()
                if (activity.activityPaused) return@postDelayed


                var tag: String? = activity.currentTabName

                val isNotificationIntent = activity.intent?.action == "com.Renrivo.android.slitte.SPLASH_INTENT_NOTIFICATION"
                if (isNotificationIntent) {

                    if (_event != null && _event!!.tappName != null) {
                        tag = _event!!.tappName
                    }
                    activity.onSelectTabEvent(OnSelectTapEvent(tag, null, _event != null && _event!!.forceCloseDrawer()))
                }
            }, 200)
        }
    }

}

class HideLogoRunnable(
    private val firstRelChaynsIconContentLayoutCenter: ImageView?,
    private val firstRelChaynsIconContentLayoutBottom: ImageView?
) : Runnable {

    override fun run() {
        // clearAnimation stops any running start animation so it does not keep drawing the hidden
        // icon.
        firstRelChaynsIconContentLayoutCenter?.visibility = View.GONE
        firstRelChaynsIconContentLayoutCenter?.clearAnimation()

        firstRelChaynsIconContentLayoutBottom?.visibility = View.GONE
        firstRelChaynsIconContentLayoutBottom?.clearAnimation()
    }

}

class ColorUpdateListener(activity: SlitteActivity) : ValueAnimator.AnimatorUpdateListener {
    /**
     * A weak reference keeps a running animator from holding the activity alive. The view is
     * looked up again on every frame.
     */
    private val activity = WeakReference<SlitteActivity>(activity)

    override fun onAnimationUpdate(valueAnimator: ValueAnimator) {
        if (activity.get() != null) {
            val color = valueAnimator.animatedValue as Int
            val navigationBar = activity.get()?.findViewById<View>(R.id.navigationLine)
            navigationBar?.setBackgroundColor(color)
        }
    }

}

class FadeUpdateListener(
    private var panelContainer: RelativeLayout,
    activity: SlitteActivity,
    private var animatorPanel: ValueAnimator?,
    private var duration: Long,
    private var layoutClickable: LinearLayout?
) : ValueAnimator.AnimatorUpdateListener {

    private val activity = WeakReference<SlitteActivity>(activity)

    override fun onAnimationUpdate(valueAnimator: ValueAnimator) {
        if (activity.get() != null) {
            val alpha = valueAnimator.animatedValue as Float
            panelContainer.alpha = alpha
        }
    }

}

class FadeAnimatorListener(
    activity: SlitteActivity,
    private var animator: ValueAnimator?,
    private var duration: Long,
    private var layoutClickable: LinearLayout?
) : Animator.AnimatorListener {

    private val activity = WeakReference<SlitteActivity>(activity)

    override fun onAnimationStart(animation: Animator) {
    }

    override fun onAnimationEnd(animation: Animator) {
        if (animator != null && activity.get() != null) {
            if (animator?.isStarted == true) {
                animator?.cancel()
            }

            // The clickable layout is made visible once; the reference is then dropped so later
            // end events leave it alone.
            if (layoutClickable != null && layoutClickable?.visibility != View.VISIBLE) {
                layoutClickable?.visibility = View.VISIBLE
                layoutClickable = null
            }
        }
    }

    override fun onAnimationCancel(animation: Animator) {
    }

    override fun onAnimationRepeat(animation: Animator) {
    }

}

class FadeOutAnimationListener(activity: SlitteActivity) : Animation.AnimationListener {
    private val activity = WeakReference<SlitteActivity>(activity)

    override fun onAnimationStart(animation: Animation) {
    }

    override fun onAnimationEnd(animation: Animation) {
        // Clearing the drawable releases the start image after the fade, and GONE removes the view
        // from layout.
        val background = activity.get()?.findViewById<ImageView>(R.id.tempBackground)
        background?.visibility = View.GONE
        background?.setImageDrawable(null)
        background?.clearAnimation()
    }

    override fun onAnimationRepeat(animation: Animation) {
    }

}

class MainLayoutRunnable(
    activity: SlitteActivity,
    animatorNavigation: ObjectAnimator?,
    animatorSlider: ObjectAnimator?
) : Runnable {
    private val animatorSlider = WeakReference<ObjectAnimator?>(animatorSlider)
    private val animatorNavigation = WeakReference<ObjectAnimator?>(animatorNavigation)
    private val activity = WeakReference<Activity?>(activity)

    override fun run() {
        if (activity.get() != null) {
            // Cancelling before start restarts a running animation from its first value instead of
            // stacking a second run.
            if (animatorNavigation.get() != null) {
                animatorNavigation.get()?.cancel()
                animatorNavigation.get()?.start()
            }

            if (animatorSlider.get() != null) {
                animatorSlider.get()?.cancel()
                animatorSlider.get()?.start()
            }
        }
    }

}

class SlidingPanelAnimatorListener(
    containerView: ViewGroup,
    activity: SlitteActivity,
    animator: ObjectAnimator?,
    height: Int,
    duration: Long
) :
    Animator.AnimatorListener {

    private var containerView = WeakReference<ViewGroup?>(containerView)
    private var handler = WeakReference(Handler())
    private var activity = WeakReference<SlitteActivity?>(activity)
    private var animator = WeakReference(animator)
    private var height: Int = height
    private var duration = duration

    override fun onAnimationStart(animation: Animator) {
        if (containerView.get() != null) {
            // In the chayns app the content layout is shown instead of the container, but the
            // container is made visible in both cases.
            val view = if (SlitteApp.isChaynsApp) {
                activity.get()?.rlChaynsContent
            } else {
                containerView.get()
            }

            view?.visibility = View.VISIBLE

            containerView.get()?.visibility = View.VISIBLE
        }
    }

    override fun onAnimationEnd(animation: Animator) {
        // The check is delayed by a third of the duration; with 500 ms, integer division gives 166
        // ms.
        handler.get()?.postDelayed(SlidingPanelAnimatorRunnable(this), duration / 3)
    }

    override fun onAnimationRepeat(animation: Animator) {
    }

    override fun onAnimationCancel(animation: Animator) {
    }

    private class SlidingPanelAnimatorRunnable(slidingPanelAnimatorListener: SlidingPanelAnimatorListener) :
        Runnable {

        private val slidingPanelAnimatorListener: WeakReference<SlidingPanelAnimatorListener>

        init {
            this.slidingPanelAnimatorListener = WeakReference(slidingPanelAnimatorListener)
        }

        override fun run() {
            if (slidingPanelAnimatorListener.get()?.animator?.get() != null) {
                // Views are hidden only for a height of 0. Any other height leaves them visible
                // after the slide ends.
                if (slidingPanelAnimatorListener.get()?.height == 0) {
                    slidingPanelAnimatorListener.get()?.containerView?.get()?.visibility = View.GONE
                    slidingPanelAnimatorListener.get()?.activity?.get()?.rlChaynsContent?.visibility =
                        View.GONE

                    // When the panel is hidden, the fake handle is shown in its place, but only if
                    // the sliding QR scanner is enabled.
                    if (SlitteApp.isEnableSlidingQrScanner() == true) {
                        slidingPanelAnimatorListener.get()
                            ?.activity?.get()
                            ?.findViewById<LinearLayout>(R.id.ll_panel_fake_handle_container)
                            ?.visibility =
                            View.VISIBLE
                    }
                }
            }
        }

    }

}
