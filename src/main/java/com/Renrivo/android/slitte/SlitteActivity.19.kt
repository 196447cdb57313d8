package com.Renrivo.android.slitte

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ArgbEvaluator
import android.animation.ObjectAnimator
import android.animation.ValueAnimator
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.hardware.SensorEventListener
import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.Renrivo.android.colors.ColorManager
import com.Renrivo.android.helpers.NetworkUtils
import com.Renrivo.android.icons.iconify.FAIconManager
import com.Renrivo.android.icons.iconify.Iconify
import com.Renrivo.android.slitte.SlitteApp.Companion.appContext
import com.Renrivo.android.slitte.SlitteApp.Companion.isChaynsApp
import com.Renrivo.android.slitte.SlitteApp.Companion.isDarkModeOn
import com.Renrivo.android.slitte.fragments.NewURLFragment
import com.Renrivo.android.slitte.fragments.base.OnTappScrollInterface
import com.Renrivo.android.slitte.keyboard.KeyboardHeightObserver
import com.Renrivo.android.slitte.navigation.BaseNavigationManager
import com.Renrivo.android.slitte.nlevellist.NLevelAdapter
import com.Renrivo.android.slitte.web.IChaynsWebView
import kotlin.jvm.internal.Ref

class SlitteActivity : BaseFragmentActivity(),
	BaseNavigationManager.OnPageChanged,
	OnTappScrollInterface,
	BaseFragmentActivity.IActivityResult,
	NLevelAdapter.IActivityInfo,
	IChaynsWebView.AdContainerListener,
	SensorEventListener,
	KeyboardHeightObserver
{
	private var preventShowError: Boolean = false

	private var errorContent: RelativeLayout? = null
	private var errorContentText: TextView? = null
	private var errorBorder: View? = null
	private var ivError: ImageView? = null

	private var oldShow = false

	private var tvHeader: TextView? = null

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
			(!isSmartClientVisible() || force) &&
			(!isChaynsSiteViewVisible() || force) &&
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

	private var headerErrorIconColor: Int = 0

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

	private var rlHeaderContainer: RelativeLayout? = null
	private var rlHeaderContainerBorder: View? = null
	// Does nothing until rlHeaderContainer has been found. On small screens the header is removed
	// from layout.
	private fun setHeaderVisibility() {
		if (rlHeaderContainer == null) return

		runOnUI(object : Runnable {
			override fun run() {
				if (isScreenSmall()) {
					rlHeaderContainer?.visibility = View.GONE
				} else {
					rlHeaderContainer?.visibility = View.VISIBLE
				}
			}
		})
	}

	private var headerAnimation: ValueAnimator? = null
	private var headerBorderAnimation: ValueAnimator? = null
	private var restartHeaderAnimation: Boolean = false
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

	private var navigationManager: BaseNavigationManager? = null
	private var showNetworkError = false
	private var isScreenSmall: Boolean = false
	private var rlHeaderErrorContainer: RelativeLayout? = null

	private var locationColorMode = ColorManager.MODE.LIGHT
}
