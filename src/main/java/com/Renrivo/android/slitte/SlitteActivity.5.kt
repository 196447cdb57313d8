package com.Renrivo.android.slitte

import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.database.ContentObserver
import android.hardware.SensorEventListener
import android.os.AsyncTask
import android.os.Build
import android.view.View
import android.view.inputmethod.InputMethodManager
import androidx.fragment.app.Fragment
import com.Renrivo.android.chayns.calls.data.Callback
import com.Renrivo.android.helpers.unregisterGravitySensor
import com.Renrivo.android.helpers.unregisterRotationObserver
import com.Renrivo.android.helpers.ShortcutBuilder
import com.Renrivo.android.slitte.Ble.AutostartBleServerService
import com.Renrivo.android.slitte.broadcast.NetworkStateChangedBroadcastReceiver
import com.Renrivo.android.slitte.events.OnStopDataTransferEvent
import com.Renrivo.android.slitte.fragments.NewURLFragment
import com.Renrivo.android.slitte.fragments.base.OnTappScrollInterface
import com.Renrivo.android.slitte.keyboard.KeyboardHeightObserver
import com.Renrivo.android.slitte.keyboard.KeyboardHeightProvider
import com.Renrivo.android.slitte.manager.Beacon.BeaconLocationManager
import com.Renrivo.android.slitte.manager.BlePersonFinderManager
import com.Renrivo.android.slitte.manager.LoginManager
import com.Renrivo.android.slitte.navigation.BaseNavigationManager
import com.Renrivo.android.slitte.nlevellist.NLevelAdapter
import com.Renrivo.android.slitte.qrscanner.SlidePanel.SlidingUpPanelLayout
import com.Renrivo.android.slitte.qrscanner.TransparencyBarcodeScannerDialog
import com.Renrivo.android.slitte.service.AudioStreamService
import com.Renrivo.android.slitte.service.SingletonServiceManager
import com.Renrivo.android.slitte.utils.Preferences
import com.Renrivo.android.slitte.utils.events.EventBus
import com.Renrivo.android.slitte.web.ChaynsLocationWebView
import com.Renrivo.android.slitte.web.IChaynsWebView
import com.renrivo.utilities.logger.Log
import com.renrivo.utilities.logger.LogData
import java.lang.ref.WeakReference

class SlitteActivity : BaseFragmentActivity(),
    BaseNavigationManager.OnPageChanged,
    OnTappScrollInterface,
    BaseFragmentActivity.IActivityResult,
    NLevelAdapter.IActivityInfo,
    IChaynsWebView.AdContainerListener,
    SensorEventListener,
    KeyboardHeightObserver {

    private var slidingQRScannerLayout: SlidingUpPanelLayout? = null
    private var isResumed: Boolean = false
    private var activityPaused: Boolean = false
    private var wasMultiWindow: Boolean = false
    private var mBounded: Boolean = false
    private var bleServiceBounded: Boolean = false

    private var bleServerCallback: Callback<Any>? = null
    /**
     * Weak references so this list does not keep fragments alive; entries whose fragment was
     * collected are skipped in onDestroy.
     */
    private val fragList: MutableList<WeakReference<NewURLFragment>> = ArrayList()
    private var rotationObserver: ContentObserver? = null
    private var mQrServiceBounded: Boolean = false

    private lateinit var keyboardHeightProvider: KeyboardHeightProvider

    private var navigationManager: BaseNavigationManager? = null
    private var networkChangeBroadCast: NetworkStateChangedBroadcastReceiver? = null
    private var showNoSitesView: Boolean = false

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

        if (SlitteApp.isChaynsApp() && BeaconLocationManager.isPreferenceSet()) {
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
            lf = this.navigationManager?.getChaynsLocationFragment()?.getWebView()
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

    companion object {
        /**
         * Read by every lifecycle log call; reading it before it is assigned throws
         * UninitializedPropertyAccessException.
         */
        lateinit var TAG: String
    }
}
