/*
 * Keeps a full-screen kiosk screen locked down and offers a hidden way into its app mode settings.
 * dispatchTouchEvent counts touches, and a posted AppModeResetTask clears the count after a pause.
 * Reaching the configured tap count opens AppModePreferenceActivity, behind a password dialog when
 * one is set. The changingAppModeSettings flag is set just before that screen starts, lets onStop
 * skip the forced restart, and on return makes onResume decide whether to close or stay.
 */
package com.Renrivo.android.slitte

import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Process
import android.view.MotionEvent
import android.view.View
import com.Renrivo.android.slitte.data.model.AppModeSettings
import com.Renrivo.android.slitte.events.OnBackPressedEvent
import com.Renrivo.android.slitte.events.OnNFCEvent
import com.Renrivo.android.slitte.manager.DialogManager
import com.Renrivo.android.slitte.utils.callbacks.IValueCallback
import com.Renrivo.android.slitte.utils.events.EventBus
import com.Renrivo.android.slitte.web.WebDialog
import com.renrivo.utilities.logger.Log

class KioskTappActivity : ExclusiveActivity() {
	
	private var m_appModeSettings: AppModeSettings? = null
	private var m_appModeResetTask: AppModeResetTask? = null
	private var m_handler: Handler? = null
	private var m_appModeClickCount: Int = 0
	/**
	 * True only between launching the settings screen and the next onResume, which clears it.
	 */
	private var changingAppModeSettings: Boolean = false
	
	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		hideNavBar()
		// Re-hides the bars whenever the system shows them again, such as after a swipe from the
		// edge.
		window.decorView.setOnSystemUiVisibilityChangeListener { hideNavBar() }
		m_handler = Handler(mainLooper)
		m_urlFragment?.setIamKioskMode(true)
	}
	
	override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
		if (ev.action == MotionEvent.ACTION_DOWN) {
			// Enough taps in a row open the app mode settings, protected by the password if one is set
			m_appModeClickCount++
			m_appModeSettings?.run {
				// Settings are loaded only in onResume, so taps before then are counted but
				// trigger nothing. With tapCount 5, the fifth ACTION_DOWN opens settings and
				// counting restarts from 0.
				if (m_appModeClickCount >= tapCount) {
					m_appModeClickCount = 0
					val length = m_appModeSettings?.password?.length ?: 0
					if (length > 0) {
						DialogManager.showInputDialog(this@KioskTappActivity, R.string.STR_SETTINGS_APPMODE_DIALOG_TITLE, object : IValueCallback<String> {
							override fun callback(value: String?) {
								if (value != null) {
									m_appModeSettings?.password?.run {
										// The match is exact and case-sensitive. A wrong or
										// cancelled entry changes nothing except hiding the bars
										// again.
										if (contentEquals(value)) {
											changingAppModeSettings = true
											val settingsIntent = Intent(this@KioskTappActivity, AppModePreferenceActivity::class.java)
											startActivity(settingsIntent)
										}
									}
								}
								hideNavBar()
							}
						}, m_appModeSettings!!.automaticClose)
					} else {
						changingAppModeSettings = true
						val settingsIntent = Intent(this@KioskTappActivity, AppModePreferenceActivity::class.java)
						startActivity(settingsIntent)
					}
				}
			}
			// Each press re-arms a new 2000 ms reset, so taps must come less than two seconds
			// apart to add up.
			m_appModeResetTask?.let { m_handler?.removeCallbacks(it) }
			val resetTask = AppModeResetTask()
			m_appModeResetTask = resetTask
			m_handler?.postDelayed(resetTask, 2000)
		}
		return super.dispatchTouchEvent(ev)
	}
	
	override fun onResume() {
		super.onResume()
		m_appModeSettings = SlitteApp.getAppModeSettings()
        if (changingAppModeSettings) {
            val tab = tab
            // A null tappId in the reloaded settings counts as unchanged. A different tapp or a
            // disabled app mode closes this screen.
            if (tab != null && (m_appModeSettings?.tappId ?: tab.tappID) != tab.tappID) {
                finish()
            } else if (m_appModeSettings?.isEnabled == false) {
                finish()
            } else {
                hideNavBar()
            }
            changingAppModeSettings = false
        }
		m_appModeSettings?.run {
			if (isNFCAlwaysEnabled) {
				EventBus.getInstance().post(OnNFCEvent(true))
			}
		}
		try
		{
			// Any exception from unregistering is printed and ignored, so onResume still
			// completes.
			EventBus.getNotificationInstance().unregister(m_busEventListener)
		}
		catch (e: Exception)
		{
			e.printStackTrace()
		}
	}

    /**
     * super is not called, so Back does nothing unless a web dialog is shown, in which case only
     * the bus event is posted.
     */
    override fun onBackPressed() {
        if (WebDialog.getInstance().isWebDialogIsShown) {
            EventBus.getInstance().post(OnBackPressedEvent())
        }
    }

	override fun onStop() {
		super.onStop()
		Log.v(TAG, "onStop")
		// Skipped while the settings screen is open, since starting it also stops this activity.
		// Otherwise leaving the kiosk starts the splash screen in a fresh task and ends this
		// process.
		if (!changingAppModeSettings) {
			m_appModeSettings?.run {
				if (isForceRestartAfterLeaving) {
					val intent = Intent(this@KioskTappActivity, SlitteSplashScreenActivity::class.java)
					intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
					startActivity(intent)
					finish()
					Process.killProcess(Process.myPid())
				}
			}
		}
	}
	
	private fun hideNavBar() {
		var uiOptions = 0
		// Each flag is added only from the API level that introduced it. IMMERSIVE_STICKY shows
		// swiped-in bars only briefly.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			uiOptions = uiOptions or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
		}
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			uiOptions = uiOptions or View.SYSTEM_UI_FLAG_FULLSCREEN
		}
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			uiOptions = uiOptions or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
		}
		
		with(window.decorView) {
			systemUiVisibility = uiOptions
		}
	}
	
	private inner class AppModeResetTask : Runnable {
		override fun run() {
			Log.v(TAG, "AppModeResetTask")
			m_appModeClickCount = 0
		}
	}
	
	companion object {
		
		private val TAG = KioskTappActivity::class.java.name
	}
}
