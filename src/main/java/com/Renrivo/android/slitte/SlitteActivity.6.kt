package com.Renrivo.android.slitte

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.hardware.SensorEventListener
import android.net.Uri
import android.os.Build
import android.speech.RecognizerIntent
import android.webkit.GeolocationPermissions
import android.webkit.ValueCallback
import androidx.core.app.ActivityCompat
import com.Renrivo.android.barcode.activities.CameraActivity
import com.Renrivo.android.chayns.calls.action.general.RequestGeoLocationCall
import com.Renrivo.android.slitte.SlitteApp.Companion.isBluetoothOn
import com.Renrivo.android.slitte.SlitteApp.Companion.isChaynsApp
import com.Renrivo.android.slitte.data.model.ICallback
import com.Renrivo.android.slitte.data.model.ScreenRecordRequestStartCallback
import com.Renrivo.android.slitte.events.OnBluetoothEnabledCallback
import com.Renrivo.android.slitte.fragments.NewURLFragment
import com.Renrivo.android.slitte.fragments.base.OnTappScrollInterface
import com.Renrivo.android.slitte.keyboard.KeyboardHeightObserver
import com.Renrivo.android.slitte.manager.BeaconHandler
import com.Renrivo.android.slitte.manager.BluetoothManager
import com.Renrivo.android.slitte.manager.LoginManager
import com.Renrivo.android.slitte.manager.PaymentManager
import com.Renrivo.android.slitte.navigation.BaseNavigationManager
import com.Renrivo.android.slitte.nlevellist.NLevelAdapter
import com.Renrivo.android.slitte.qrscanner.QRScannerActivity
import com.Renrivo.android.slitte.utils.events.EventBus
import com.Renrivo.android.slitte.web.ChaynsLocationWebView
import com.Renrivo.android.slitte.web.ChaynsWebViewCallback
import com.Renrivo.android.slitte.web.IChaynsWebView
import com.Renrivo.android.slitte.web.call.ChaynsUIActionFactory
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.wallet.AutoResolveHelper
import com.google.android.gms.wallet.PaymentData
import com.renrivo.android.utilities.ble.ride.ExternalRideManager
import com.renrivo.utilities.logger.Log
import com.renrivo.utilities.logger.LogData
import com.twitter.sdk.android.core.identity.TwitterAuthClient
import android.app.Activity
import java.util.ArrayList

/**
 * Routes activity and permission results back to the web view or manager that started each
 * request, keyed by request code.
 */
class SlitteActivity : BaseFragmentActivity(), BaseNavigationManager.OnPageChanged,
    OnTappScrollInterface, BaseFragmentActivity.IActivityResult,
    NLevelAdapter.IActivityInfo,
    IChaynsWebView.AdContainerListener, SensorEventListener, KeyboardHeightObserver{
    companion object {
        internal val TAG: String = SlitteActivity::class.java.simpleName
        var instance: SlitteActivity? = null
            private set
        private const val WRITE_STORAGE_REQUEST_CODE = 1001
        private const val SCREEN_RECORDING_REQUEST_CODE = 1003
    }
    private var navigationManager: BaseNavigationManager? = null
    var geoLocationCallback: GeolocationPermissions.Callback? = null
    var geoLocationString: String? = null
    private var writeStoragePermissionCallback: ICallback? = null
    private var requestScreenRecordingPermissionCallback: ScreenRecordRequestStartCallback? = null
    private var screenRecordingPermissionCallback: ICallback? = null
    private var permissions: ArrayList<String>? = null
    private var uploadMessage: ValueCallback<Uri>? = null
    private var uploadImageUri: Uri? = null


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
                val twitterAuthClient = LoginManager.getInstance()!!.getTwitterAuthClient()
                if(twitterAuthClient != null)
                    twitterAuthClient.onActivityResult(requestCode, resultCode, data)
            }
            // Runs for every code that reaches this branch, i.e. all except 4 and 1002.
            handleSelectFileActivityResult(requestCode, resultCode, data)
            // The QR head view is rebuilt only after a successful 2084 request.
            if(requestCode == 2084 && resultCode == Activity.RESULT_OK) {
                initializeQrHeadView()
            }
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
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

}
