package com.Renrivo.android.slitte

import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.res.Resources
import android.database.ContentObserver
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.hardware.SensorEventListener
import android.net.ConnectivityManager
import android.os.Build
import android.os.Bundle
import android.os.CountDownTimer
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.Surface
import android.view.View
import android.view.WindowManager
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.ProgressBar
import android.widget.RelativeLayout

import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.drawerlayout.widget.DrawerLayout
import com.Renrivo.android.colors.ColorManager
import com.Renrivo.android.helpers.loadWaitCursor
import com.Renrivo.android.helpers.initGravitySensor
import com.Renrivo.android.helpers.registerGravitySensor
import com.Renrivo.android.helpers.registerRotationSensor
import com.Renrivo.android.slitte.adapters.FitsSystemWindowLayout
import com.Renrivo.android.slitte.broadcast.NetworkStateChangedBroadcastReceiver
import com.Renrivo.android.slitte.data.model.TabGroup
import com.Renrivo.android.slitte.fragments.base.OnTappScrollInterface
import com.Renrivo.android.slitte.keyboard.KeyboardHeightObserver
import com.Renrivo.android.slitte.keyboard.KeyboardHeightProvider
import com.Renrivo.android.slitte.manager.AirdentifyManager
import com.Renrivo.android.slitte.manager.AppReviewManager
import com.Renrivo.android.slitte.manager.BeaconHandler
import com.Renrivo.android.slitte.manager.LoggingManager
import com.Renrivo.android.slitte.manager.LoginManager
import com.Renrivo.android.slitte.manager.ScreenBlinkManager
import com.Renrivo.android.slitte.manager.SettingsManager
import com.Renrivo.android.slitte.manager.TabManager
import com.Renrivo.android.slitte.navigation.BaseNavigationManager
import com.Renrivo.android.slitte.nlevellist.NLevelAdapter
import com.Renrivo.android.slitte.qrscanner.SlidePanel.SlidingUpPanelLayout
import com.Renrivo.android.slitte.service.SlitteDataService
import com.Renrivo.android.slitte.utils.Preferences
import com.Renrivo.android.slitte.web.ChaynsCodesWebView
import com.Renrivo.android.slitte.web.IChaynsWebView
import com.Renrivo.android.utils.thread.TaskExecutor
import com.renrivo.utilities.logger.Log

import de.hdodenhof.circleimageview.CircleImageView
import java.util.ArrayList

class SlitteActivity : BaseFragmentActivity(), BaseNavigationManager.OnPageChanged,
    OnTappScrollInterface, BaseFragmentActivity.IActivityResult, NLevelAdapter.IActivityInfo,
    IChaynsWebView.AdContainerListener, SensorEventListener, KeyboardHeightObserver {

	private var drawerLayout: DrawerLayout? = null

	private var navigationManager: BaseNavigationManager? = null

	private var fakeHandleContainer: LinearLayout? = null

	private var fakeHandle: View? = null

	private var inflater: LayoutInflater? = null

	private var networkChangeBroadCast: NetworkStateChangedBroadcastReceiver? = null

	private var mMapCover: View? = null

	private var topQRContent: View? = null

	private var slidingQRScannerLayout: SlidingUpPanelLayout? = null

	internal var rlChaynsContent: RelativeLayout?= null

	private var tvHeaderContainer: LinearLayout? = null

	private var rlHeaderErrorContainer: RelativeLayout? = null

	private var profileImage: CircleImageView? = null

	private var profileImageContainer: LinearLayout? = null

	private var userMode: Globals.eUserModes = Globals.eUserModes.User
	private var rlMainContent: RelativeLayout? =null
	private var rlMenuContent: RelativeLayout? = null
	private var ivChaynsLogoBackground: View? = null
	private var ivChaynsLogo: ImageView? = null
	private var pbChaynsWebview: ProgressBar? = null
	private var vTouchDrag: View? = null
	private var llDrawView: LinearLayout? = null
	private var screenBlinkManager: ScreenBlinkManager? = null
	private var centerIconDrawable: Bitmap? = null

	private var isLandscape = false
	private var keyboardHeightProvider: KeyboardHeightProvider? = null

	private var drawerBackground: RelativeLayout? = null
	private var alAllTabs: ArrayList<TabGroup>? = null
	internal var lastTapps: ArrayList<Int>? = null
	private var login = false
	private var processIntentAsync = false
	internal var rlBottomNavigationView: RelativeLayout? = null
	internal var rlBottomNavigationViewContainer: RelativeLayout? = null
	private var rlFragmentContainer: RelativeLayout? = null
	internal var rlTempBackground: RelativeLayout? = null
	private var rotationObserver: ContentObserver? = null
	private var smartClientTappUrl: String? = null
	private var tabsListView: ListView? = null
	private var timeOnCreate: Long = 0
	private var vSnackbarContainer: View? = null
	internal var isFirstImageShown = false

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
		SlitteApp.appFromBackground = false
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
		isFirstStart = true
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
			SlitteApp.setStatusBarColor(this, SlitteApp.getChaynsAppStatusbarColor())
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
			Handler().postDelayed({ }, 3000)
			if(LoginManager.getInstance()?.isSmartClientActive() != LoginManager.SmartClientStatus.NO_SERVER) {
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

	companion object {
		internal val TAG = SlitteActivity::class.java.simpleName
		// instance reference of current Activity
		private var instance: SlitteActivity? = null
		internal var UIHandler: Handler? = null
		private var loadingHandler: Handler? = null

		private var chaynsCodesWebView: ChaynsCodesWebView? = null
		internal var isFirstStart: Boolean = false

		// True if the previous instance should be finished when onCreate() is invoked again
		private var shouldFinishOnNextDuplicateCreate = false
	}
}
