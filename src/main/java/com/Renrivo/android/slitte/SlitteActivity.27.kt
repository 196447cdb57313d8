package com.Renrivo.android.slitte

import android.app.ActivityManager
import android.app.ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Color
import android.hardware.Sensor
import android.hardware.SensorEventListener
import android.net.MailTo
import android.net.Uri
import android.os.AsyncTask
import android.os.Build
import android.os.Handler
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.ProgressBar
import androidx.core.content.ContextCompat
import androidx.core.graphics.BlendModeColorFilterCompat
import androidx.core.graphics.BlendModeCompat
import com.Renrivo.android.chayns.calls.action.general.QRScanCall
import com.Renrivo.android.slitte.events.OnSelectTapEvent
import com.Renrivo.android.slitte.fragments.base.OnTappScrollInterface
import com.Renrivo.android.slitte.keyboard.KeyboardHeightObserver
import com.Renrivo.android.slitte.navigation.BaseNavigationManager
import com.Renrivo.android.slitte.nlevellist.NLevelAdapter
import com.Renrivo.android.slitte.service.AppStartAudioService
import com.Renrivo.android.slitte.service.AudioStreamService
import com.Renrivo.android.slitte.service.SingletonServiceManager
import com.Renrivo.android.slitte.utils.Preferences
import com.Renrivo.android.slitte.web.ChaynsCodesWebView
import com.Renrivo.android.slitte.web.IChaynsWebView
import com.Renrivo.android.slitte.web.call.ChaynsScreenRecordingFactory
import com.renrivo.utilities.logger.Log
import com.renrivo.utilities.logger.LogData
import java.net.URL
import java.util.Objects

class SlitteActivity : BaseFragmentActivity(), BaseNavigationManager.OnPageChanged,
        OnTappScrollInterface, BaseFragmentActivity.IActivityResult,
        NLevelAdapter.IActivityInfo, IChaynsWebView.AdContainerListener, SensorEventListener, KeyboardHeightObserver {
    private var pbChaynsWebview: ProgressBar? = null

    var centerIcon: ImageView? = null
    private var headerLogo: ImageView? = null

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

   enum class ACTIVITIES(val value: Int) {
      Preferences(0),
      Push(1)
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
         SlitteApp.setReloadOnForeGround(true)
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
                     SingletonServiceManager.setAudioStreamService(true)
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
   }

   override fun showActionBar() {}

   companion object {
      @JvmStatic
      var instance: SlitteActivity? = null
         private set
      private val TAG: String = SlitteActivity::class.java.simpleName
      @JvmStatic
      var chaynsCodesWebView: ChaynsCodesWebView? = null
      @JvmStatic
      var firstTappId = 0
      @JvmStatic
      val isFirstTabSelected: Boolean
         get() = firstTappId > 0

      @JvmStatic
      fun runOnUI(runnable: Runnable?) {
         if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            if (instance != null) {
               instance?.runOnUiThread(runnable)
            }
         } else {
            val handler = instance?.mHandler
            handler?.post(runnable)
         }
      }

      @JvmStatic
      fun finishOnNextDuplicateCreate() {
         if (SlitteApp.SLITTE_FOR_TABLETS) {
            return
         }
         if (instance != null) {
            instance?.finishOnCreate = true
         }
      }
   }
}
