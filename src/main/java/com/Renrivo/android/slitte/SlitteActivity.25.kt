package com.Renrivo.android.slitte

import android.animation.Animator
import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.app.Activity
import android.app.PendingIntent
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.hardware.SensorEventListener
import android.net.Uri
import android.nfc.NfcAdapter
import android.os.Handler
import android.text.TextPaint
import android.text.TextUtils
import android.view.View
import android.webkit.ValueCallback
import android.widget.ImageView
import android.widget.RelativeLayout
import com.Renrivo.android.chayns.calls.action.general.AuthProvidersLoginCall
import com.Renrivo.android.chayns.calls.data.AuthLoginResponse
import com.Renrivo.android.icons.iconify.FAIconManager
import com.Renrivo.android.icons.iconify.Iconify
import com.Renrivo.android.slitte.components.CustomBottomNavigationView
import com.Renrivo.android.slitte.events.OnSelectTapEvent
import com.Renrivo.android.slitte.events.OnStopDataTransferEvent
import com.Renrivo.android.slitte.fragments.NewURLFragment
import com.Renrivo.android.slitte.fragments.base.OnTappScrollInterface
import com.Renrivo.android.slitte.keyboard.KeyboardHeightObserver
import com.Renrivo.android.slitte.manager.LoginManager
import com.Renrivo.android.slitte.manager.TabManager
import com.Renrivo.android.slitte.navigation.BaseNavigationManager
import com.Renrivo.android.slitte.nlevellist.NLevelAdapter
import com.Renrivo.android.slitte.qrscanner.SlidePanel.SlidingUpPanelLayout
import com.Renrivo.android.slitte.service.AudioStreamService
import com.Renrivo.android.slitte.service.SingletonServiceManager
import com.Renrivo.android.slitte.service.SlitteDataService
import com.Renrivo.android.slitte.utils.Preferences
import com.Renrivo.android.slitte.utils.events.EventBus
import com.Renrivo.android.slitte.web.IChaynsWebView
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.tasks.Task
import com.renrivo.utilities.logger.Log
import com.renrivo.utilities.logger.LogData
import java.util.Locale
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class SlitteActivity : BaseFragmentActivity(), BaseNavigationManager.OnPageChanged, OnTappScrollInterface, BaseFragmentActivity.IActivityResult, NLevelAdapter.IActivityInfo, IChaynsWebView.AdContainerListener, SensorEventListener, KeyboardHeightObserver{
	companion object {
		var UIHandler: Handler? = null
		private var instance: SlitteActivity? = null
		public val TAG: String
			get(){ return this::class.java.enclosingClass.simpleName }

	}


	var navigationManager: BaseNavigationManager? = null
		private set

	private var rlMainContent: RelativeLayout? = null
	var customBottomNavigationView: CustomBottomNavigationView? = null
		private set
	var slidingQRScannerLayout: SlidingUpPanelLayout? = null
		private set

	private var isAnimating: Boolean = false
	private var shadowBackground: ImageView? = null
	private var screenshot: ImageView? = null

	private var mFilePathCallback: ValueCallback<Array<Uri>>? = null
	private var mCameraPhotoPath: String? = null

	private var ivChaynsLogo: ImageView? = null
	private var showNoSitesView = false
	private var mNotSitesViewTappId = -1
	private var qrScannerBounceInterval: Long = 0


	internal var lastTapps: ArrayList<Int>? = null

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


	fun iconAsBitmap(iconName: String, big: Boolean, shadow: Boolean, style: Iconify.FAIconStyle?): Bitmap? {
		var model: Bitmap? = null
		try {
			// This value becomes the text size of the glyph, not a margin.
			val padding = if (big) resources.getDimensionPixelSize(R.dimen.bottom_navigation_icon_font_size_big) else resources.getDimensionPixelSize(R.dimen.bottom_navigation_icon_font_width)

			val faIcon = FAIconManager.getInstance(applicationContext).getFAIcon(iconName)
			var isupportedStyle = faIcon.styles[0] as Iconify.FAIconStyle

			// The requested style is used only if the icon lists it. Otherwise the icon's first
			// style is the fallback.
			if (style != null && faIcon.styles != null && faIcon.styles.size > 0) {
				for (stylee in faIcon.styles) {
					if (style!!.name == stylee.name) {
						isupportedStyle = style!!
						break
					} else {
						isupportedStyle = faIcon.styles[0] as Iconify.FAIconStyle
					}
				}
			}


			val textPaint = TextPaint()
			textPaint.typeface = Iconify.getTypeface(applicationContext, isupportedStyle)

			textPaint.style = Paint.Style.FILL_AND_STROKE


			textPaint.textAlign = Paint.Align.CENTER
			textPaint.isUnderlineText = false
			val chars = java.lang.String.valueOf(faIcon.unicode)
			textPaint.isAntiAlias = true
			val bounds = Rect()
			// "ts-intercom" gets text 25 px larger and a bitmap 25 px wider than the other icons.
			textPaint.textSize = (if (!iconName.equals("ts-intercom", ignoreCase= false)) padding else padding + 25).toFloat()

			textPaint.getTextBounds(chars, 0, 1, bounds)


			val fm = textPaint.fontMetrics
			// Height comes from ascent to descent, so any glyph of the font fits vertically. Width
			// comes from the measured bounds of the single character.
			val textHeight = fm.descent - fm.ascent
			var width = bounds.right
			if (iconName.equals("ts-intercom", ignoreCase= false)) width += 25
			val height = textHeight.toInt()
			model = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
			val icon = IconAsBitmapIcon(this, textPaint, chars, bounds, width, height, faIcon, isupportedStyle, this, faIcon, -1, isupportedStyle).sizeRes(width, height)

			val canvas = Canvas(model)
			icon.draw(canvas)
			icon.sizeRes(width, height)
		} catch (ex: Exception) {
			ex.printStackTrace()
		}

		return model
	}
	private var currentGyroX = 0f
		private set
	private var currentGyroY = 0f
		private set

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
				setAnimating(false)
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
					if (UIHandler != null) UIHandler!!.postDelayed(HandleScreenShotIntentRunnable(this, alias, password), 1000)
				} else
					takeScreenshots()


			}
		}
	}
}
