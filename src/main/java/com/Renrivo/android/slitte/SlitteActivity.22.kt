package com.Renrivo.android.slitte

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.hardware.SensorEventListener
import android.location.Location
import android.location.LocationManager
import android.media.projection.MediaProjectionManager
import android.net.Uri
import android.os.Build
import android.text.TextUtils
import android.webkit.ValueCallback
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import com.Renrivo.android.chayns.calls.action.general.BleWifiConnectCall
import com.Renrivo.android.chayns.calls.action.general.GetRadioInfoCall
import com.Renrivo.android.chayns.calls.action.general.SetLanConfigOnBlePeripheralCall
import com.Renrivo.android.chayns.calls.action.general.TobitLoginCall
import com.Renrivo.android.chayns.calls.data.Callback
import com.Renrivo.android.helpers.GPSManager
import com.Renrivo.android.slitte.components.MoreBottomTabs
import com.Renrivo.android.slitte.data.FileManager
import com.Renrivo.android.slitte.data.model.ICallback
import com.Renrivo.android.slitte.data.model.ScreenRecordRequestStartCallback
import com.Renrivo.android.slitte.data.model.Tab
import com.Renrivo.android.slitte.events.OnAudioStreamStatusChangedEvent
import com.Renrivo.android.slitte.events.OnFileChooserEvent
import com.Renrivo.android.slitte.events.OnLoggedInEvent
import com.Renrivo.android.slitte.events.OnLoggedOutEvent
import com.Renrivo.android.slitte.events.OnNFCEvent
import com.Renrivo.android.slitte.events.OnSelectTapEvent
import com.Renrivo.android.slitte.fragments.NewURLFragment
import com.Renrivo.android.slitte.fragments.base.OnTappScrollInterface
import com.Renrivo.android.slitte.keyboard.KeyboardHeightObserver
import com.Renrivo.android.slitte.manager.BleManager
import com.Renrivo.android.slitte.manager.DialogManager
import com.Renrivo.android.slitte.manager.LoginManager
import com.Renrivo.android.slitte.manager.PermissionManager
import com.Renrivo.android.slitte.manager.SettingsManager
import com.Renrivo.android.slitte.manager.TabManager
import com.Renrivo.android.slitte.navigation.BaseNavigationManager
import com.Renrivo.android.slitte.network.events.OnUserImageChanged
import com.Renrivo.android.slitte.nlevellist.NLevelAdapter
import com.Renrivo.android.slitte.utils.Preferences
import com.Renrivo.android.slitte.utils.callbacks.IValueCallback
import com.Renrivo.android.slitte.utils.events.EventBus
import com.Renrivo.android.slitte.web.ChaynsWebViewCallback
import com.Renrivo.android.slitte.web.IChaynsWebView
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.squareup.otto.Subscribe
import com.renrivo.utilities.logger.Log
import com.renrivo.utilities.logger.LogData
import java.io.BufferedInputStream
import java.io.IOException
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL
import java.util.ArrayList
import java.util.Calendar
import java.util.GregorianCalendar

// This file shows part 22 of 28 of the SlitteActivity class: the screen recording permission and start
// flow, the BLE server and Wi-Fi helpers, the check-in dialog logic, and the event handlers for
// file chooser, NFC, user image, login, logout and audio stream changes.
// Members used here but declared in other parts:
//   fun getNavigationManager(): BaseNavigationManager?
//   fun setBottomNavigationItemsV2()
//   fun setSelectedTabItem(tabId: Int)
//   fun onSelectTabEvent(_event: OnSelectTapEvent)
//   private fun toggleUserMode()
//   fun setShowNoSitesView(value: Boolean, apply: Boolean)
//   private fun enableNFC()
//   private fun disableNFC()
//   fun setUserProfileImage(z: Boolean = ...)
//   companion object (TAG, UIHandler, firstTappId, screenRecordPermissions)
class SlitteActivity : BaseFragmentActivity(), BaseNavigationManager.OnPageChanged, OnTappScrollInterface, BaseFragmentActivity.IActivityResult, NLevelAdapter.IActivityInfo, IChaynsWebView.AdContainerListener, SensorEventListener, KeyboardHeightObserver {

    private var uploadMessage: ValueCallback<Uri>? = null
    private var uploadImageUri: Uri? = null
    var currentBottomTabs : ArrayList<Tab>? = null
    private var navigationManager: BaseNavigationManager? = null

    var moreBottomTabs: MoreBottomTabs? = null
    var bottomNavigationView: BottomNavigationView? = null

    private var permissionLocationDialogShowing = false

    private var scanBleCallback: Callback<Int>? = null
    private var bleServerCallback: Callback<Any>? = null
    private var requestScreenRecordingPermissionCallback: ScreenRecordRequestStartCallback? = null

    private var showNoSitesView = false

    private var bleManager: BleManager? = null

    private var screenRecordingPermissionCallback: ICallback? = null
    private var userMode = Globals.eUserModes.User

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
                checkPlacesCheckInVisibilty(showCheckInDialogCallback(this))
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

        if (TextUtils.isEmpty(LoginManager.instance!!.getFBAccessToken())) {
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
                            checkPlacesCheckInVisibiltyCallback(this, callback, location)
                        )
                    }
                } else {
                    GPSManager.getLastLocation(
                        checkPlacesCheckInVisibiltyLocationCallback(callback, location)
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
                    getNavigationManager()?.getCurrentFragment().let {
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
                if (SlitteApp.isActivityInForeground()) {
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
}
