package com.Renrivo.android.slitte

import android.content.Intent
import android.hardware.SensorEventListener
import android.os.AsyncTask
import android.os.Build
import android.os.Handler
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout
import androidx.drawerlayout.widget.DrawerLayout
import com.Renrivo.android.chayns.calls.action.general.AuthProvidersLoginCall
import com.Renrivo.android.chayns.calls.data.AuthLoginResponse
import com.Renrivo.android.colors.ColorManager
import com.Renrivo.android.database.manager.DBAlbumsManager
import com.Renrivo.android.helpers.NetworkUtils
import com.Renrivo.android.slitte.components.CustomBottomNavigationView
import com.Renrivo.android.slitte.data.model.Album
import com.Renrivo.android.slitte.data.model.Tab
import com.Renrivo.android.slitte.events.OnAppBackgroundUpdate
import com.Renrivo.android.slitte.events.OnInstaLoggedInEvent
import com.Renrivo.android.slitte.events.OnNFCReceivedFromSystemIntentEvent
import com.Renrivo.android.slitte.events.OnNetworkChangeEvent
import com.Renrivo.android.slitte.events.OnPaypalLoggedInEvent
import com.Renrivo.android.slitte.events.OnProCardEvent
import com.Renrivo.android.slitte.events.OnSelectAlbumEvent
import com.Renrivo.android.slitte.events.OnSelectTapEvent
import com.Renrivo.android.slitte.events.OnShowKeyboardEvent
import com.Renrivo.android.slitte.events.OnUpdateCompleteEvent
import com.Renrivo.android.slitte.fragments.NewURLFragment
import com.Renrivo.android.slitte.fragments.base.OnTappScrollInterface
import com.Renrivo.android.slitte.keyboard.KeyboardHeightObserver
import com.Renrivo.android.slitte.manager.LoginManager
import com.Renrivo.android.slitte.manager.NFCManager
import com.Renrivo.android.slitte.manager.SettingsManager
import com.Renrivo.android.slitte.manager.SnackbarManager
import com.Renrivo.android.slitte.manager.SubTappManager
import com.Renrivo.android.slitte.manager.TabManager
import com.Renrivo.android.slitte.manager.startIntercomApp
import com.Renrivo.android.slitte.navigation.BaseNavigationManager
import com.Renrivo.android.slitte.nlevellist.NLevelAdapter
import com.Renrivo.android.slitte.qrscanner.SlidePanel.SlidingUpPanelLayout
import com.Renrivo.android.slitte.service.NFCRecognitionCheckService
import com.Renrivo.android.slitte.task.SelectTappTask
import com.Renrivo.android.slitte.utils.events.EventBus
import com.Renrivo.android.slitte.web.IChaynsWebView
import com.Renrivo.android.utils.thread.TaskExecutor
import com.squareup.otto.Subscribe
import com.renrivo.utilities.logger.Log
import de.hdodenhof.circleimageview.CircleImageView

/**
 * Event-bus handlers for NFC, data download, keyboard, network, login, album and tab selection.
 */
class SlitteActivity : BaseFragmentActivity(), BaseNavigationManager.OnPageChanged, OnTappScrollInterface,
    BaseFragmentActivity.IActivityResult, NLevelAdapter.IActivityInfo, IChaynsWebView.AdContainerListener, SensorEventListener,
    KeyboardHeightObserver {
    private var preventShowError = false

    var customBottomNavigationView: CustomBottomNavigationView? = null
        private set

    private var isKeyboardOpen = false

    private var keyboardHeightInDp = 0

    private var activityPaused = false

    internal var centerIcon: ImageView? = null

    internal var chaynsSiteColorMode: ColorManager.MODE? = null

    private var chaynsSiteViewColor: String? = null

    private var drawerLayout: DrawerLayout? = null

    var navigationManager: BaseNavigationManager? = null
        private set

    private var openScannerWithShortcut = false

    private var outStandingTappSelectEvent: OnSelectTapEvent? = null

    private var previousTabId = 0

    private var profileImage: CircleImageView? = null

    private var rlFragmentContainer: RelativeLayout? = null

    private var slidingQRScannerLayout: SlidingUpPanelLayout? = null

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
                if (webView.isNFCRecognitionOn) {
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
                } else if (webView.isNFCRfidCallbackOn) {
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
                if (newUrlWebView != null && newUrlWebView.isNFCRecognitionOn) {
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
        response.redirectURI = "https://auth-service.example/redirect/v3/index.html"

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
        response.redirectURI = "https://auth-service.example/redirect/v3/index.html"

        if (_event.canceled == true) {
            response.loginState = AuthProvidersLoginCall.LoginStates.Canceled.value
        } else {
            response.loginState = AuthProvidersLoginCall.LoginStates.Successful.value
        }

        LoginManager.getInstance()!!.login(response)
    }

    companion object {
        internal val TAG = SlitteActivity::class.java.simpleName

        internal var UIHandler: Handler? = null

        /**
         * Companion state is shared by every instance of this activity.
         */
        private var firstTappId: Int = 0
    }

}
