/*
 * Shows a payment QR code and a user name on a card that grows and turns into view, then closes
 * itself once it leaves the foreground. onCreate reads the image bytes and name from the intent
 * extras, runs the entrance animation and darkens the backdrop when it ends. A rotation-settings
 * observer is registered there and released in onDestroy.
 */
package com.Renrivo.android.slitte

import android.app.Activity
import android.database.ContentObserver
import android.graphics.BitmapFactory
import android.graphics.Color
import android.os.Bundle
import android.view.View
import android.view.animation.Animation
import android.view.animation.AnimationSet
import android.view.animation.RotateAnimation
import android.view.animation.ScaleAnimation
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import com.Renrivo.android.helpers.registerRotationSensor
import com.Renrivo.android.helpers.unregisterRotationObserver
import com.Renrivo.android.slitte.widgets.FontFitTextView
import com.renrivo.utilities.logger.Log

class PayByAppCardActivity : Activity() {
	private var m_ivQRCodeWidget: ImageView? = null
	private var m_tvQRCodeUserName: FontFitTextView? = null
	private var m_rlPayByAppContainer: RelativeLayout? = null
	private var m_rlPBAIconUserNameContainer: RelativeLayout? = null
	private var m_rlPayByAppCard: LinearLayout? = null
	private var rotationObserver: ContentObserver? = null
	override fun onCreate(savedInstanceState: Bundle?) {
		SlitteApp.setActivityRotation(this)
		rotationObserver = registerRotationSensor(this)
		super.onCreate(savedInstanceState)
		setContentView(R.layout.activity_paybyappcard)
		m_rlPayByAppCard = findViewById<View>(R.id.rlPayByAppCard) as LinearLayout
		m_ivQRCodeWidget = findViewById<View>(R.id.ivQRCodeWidget) as ImageView
		m_tvQRCodeUserName = findViewById<View>(R.id.tvQRCodeUserName) as FontFitTextView
		m_rlPayByAppContainer = findViewById<View>(R.id.rlPayByAppContainer) as RelativeLayout
		m_rlPBAIconUserNameContainer = findViewById<View>(R.id.rlPBAIconUserNameContainer) as RelativeLayout
		// Stays false whenever extras are present. Only an intent without extras whose action
		// matches INTENT_PBA_CREATE, ignoring case, makes the entrance nearly instant.
		var isTimerAnim = false
		val bundle = intent?.extras
		if (bundle != null) {
			if (intent.hasExtra(INTENT_QR_CODE_DATA)) {
				val bytes = intent.getByteArrayExtra(INTENT_QR_CODE_DATA)
				// decodeByteArray returns null for bytes it cannot decode, which leaves the image
				// view empty.
				val bm = BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
				m_ivQRCodeWidget?.setImageBitmap(bm)
			}
			if (intent.hasExtra(INTENT_USERNAME_DATA)) {
				m_tvQRCodeUserName?.text = intent.getStringExtra(INTENT_USERNAME_DATA)
			}
		} else {
			if (intent != null && intent.action != null && intent
					.action.equals(INTENT_PBA_CREATE, ignoreCase = true)
			) {
				isTimerAnim = true
				Log.e(TAG, "Generate QRCodeValue Generator")
			}
		}
		// A 1 ms rotation to -90 degrees around the card's centre, the same angle the entrance set
		// below starts from.
		val rotateAnimation = RotateAnimation(
			0f, -90f, Animation.RELATIVE_TO_SELF,
			0.5f, Animation.RELATIVE_TO_SELF, 0.5f
		)
		rotateAnimation.fillAfter = true
		rotateAnimation.duration = 1
		m_rlPayByAppCard?.startAnimation(rotateAnimation)
		val animationSet = AnimationSet(true)
		// 500 ms normally, 1 ms for the INTENT_PBA_CREATE case.
		animationSet.duration = (if (!isTimerAnim) 500 else 1).toLong()
		animationSet.fillAfter = true
		// Together with rotateAnimationIn, this grows the card from nothing to full size about its
		// centre while turning it from -90 back to 0 degrees. fillAfter keeps that final state.
		val animation: Animation = ScaleAnimation(
			0.0f, 1.0f, 0.0f, 1.0f,
			Animation.RELATIVE_TO_SELF, 0.5f,
			Animation.RELATIVE_TO_SELF, 0.5f
		)
		animationSet.addAnimation(animation)
		val rotateAnimationIn = RotateAnimation(
			-90f, 0f, Animation.RELATIVE_TO_SELF, 0.5f,
			Animation.RELATIVE_TO_SELF, 0.5f
		)
		animationSet.addAnimation(rotateAnimationIn)
		animationSet.setAnimationListener(object : Animation.AnimationListener {
			override fun onAnimationStart(animation: Animation) {}
			override fun onAnimationRepeat(animation: Animation) {}
			// The dimmed backdrop appears only after the card has fully arrived.
			override fun onAnimationEnd(animation: Animation) {
				m_rlPayByAppContainer!!.setBackgroundColor(Color.parseColor("#AA000000"))
			}
		})
		m_rlPayByAppCard?.startAnimation(animationSet)
	}

	override fun onDestroy() {
        rotationObserver?.let { unregisterRotationObserver(this, it) }
		super.onDestroy()
	}

	override fun onResume() {
		super.onResume()
	}

	override fun onPause() {
		super.onPause()
		// Any pause, such as the screen turning off or another activity coming up, finishes the
		// card, so it is shown only once per launch.
		finish()
	}

	companion object {
		private val TAG = PayByAppCardActivity::class.java.simpleName
		const val INTENT_QR_CODE_DATA = "INTENT_QR_CODE_DATA"
		const val INTENT_USERNAME_DATA = "INTENT_USERNAME_DATA"
		const val INTENT_PBA_CREATE = "INTENT_PBA_CREATE"
	}
}
