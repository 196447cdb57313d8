/*
 * Runs the start screen shown before login: a logo, an info text, a "next" button that opens the
 * login dialog of TobitLoginActivity over a blurred background, and a "why" button that explains
 * the login. createOrShowLoginDialog walks a fixed order of checks (login activity present, no
 * wait pending, network up, activity ready, webview loaded or failed, earlier offline state) and
 * either shows the dialog, waits through a webview-loaded callback with a timeout, or recreates or
 * reloads the login activity. expand and resetView move the button row and logo by translationY
 * values derived from cached text heights, spacing and margins, and isWhyInfo records which text
 * is on screen so later moves start from the right place. One instance is kept in the companion
 * object, and an Otto subscription starts SlitteActivity after login when force-login is set.
 */
package com.Renrivo.android.slitte

import android.animation.Animator
import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.app.Activity
import android.content.Intent
import android.content.pm.ActivityInfo
import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.Rect
import android.graphics.Typeface
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.os.Handler
import android.text.SpannableStringBuilder
import android.transition.Fade
import android.transition.TransitionManager
import android.view.TouchDelegate
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import android.view.animation.Animation
import android.view.animation.LinearInterpolator
import android.view.animation.RotateAnimation
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.core.content.ContextCompat

import com.Renrivo.android.chayns.calls.data.Callback
import com.Renrivo.android.helpers.StaticMethods
import com.Renrivo.android.slitte.events.OnStartSlitteActivityEvent
import com.Renrivo.android.slitte.manager.LoginManager
import com.Renrivo.android.slitte.manager.SettingsManager
import com.Renrivo.android.slitte.utils.events.EventBus
import com.Renrivo.android.slitte.web.WebDialog
import com.squareup.otto.Subscribe
import com.renrivo.utilities.logger.Log

import eightbitlab.com.blurview.BlurView
import eightbitlab.com.blurview.RenderScriptBlur


class StartLoginActivity : AppCompatActivity() {

    private var tvInfo: TextView? = null
    private var tvInfoWhyHolder: TextView? = null
    private var tvInfoErrorHolder: TextView? = null
    /**
     * Rotating spinner; it also takes the button row's target offset as its top margin in expand.
     */
    private var ivSmallWaitCursor: ImageView? = null
    private var ivChaynsLogo: ImageView? = null
    private var ivChaynsLogoBackground: View? = null // Only used when Slitte is running as Chayns App
    private var ivChaynsLogoPlaceholder: View? = null // Only used when Slitte is running as Chayns App
    private var llButtons: LinearLayout? = null
    private var btnNext: Button? = null
    private var btnWhy: Button? = null
    /**
     * Blurs the live content behind the login dialog; shown and hidden through showBlurView.
     */
    var blurView: BlurView? = null
    private var smallWaitCursorAnimation: RotateAnimation? = null
    private var doubleBackToExitPressedOnce = false

    /**
     * The timeout runnable is posted and removed on this one handler, so removeCallbacks in the
     * loaded callback can cancel it.
     */
    private val m_Handler = Handler()
    /**
     * Set when a network check fails; the next createOrShowLoginDialog that gets past the checks
     * reloads the webview instead of showing the dialog, and clears it.
     */
    private var noInternet = false
    /**
     * Non-null while waiting for the webview-loaded callback; createOrShowLoginDialog returns
     * early while it is set, so repeated taps never register a second wait.
     */
    private var showNoNetworkRunnable: Runnable? = null
    private var m_animationCompleted = false
    private var m_animatorSet: AnimatorSet? = null
    /**
     * True while the why text (or nothing) is the info text, false while the network error is
     * shown; it picks which cached height the translations use.
     */
    private var isWhyInfo = true
    private var measured = true


    /**
     * -1 means not measured yet; expand fills each one once from its transparent holder view.
     */
    private var errorTextHeight = -1
    private var whyTextHeight = -1

    private var duration = 500

    /**
     * Stays -1 outside the Chayns app case in onCreate, and enters the translation formulas as -1
     * then.
     */
    private var spacing = -1
    /**
     * Pixels added to the logo's upward offset and the button row's downward offset.
     */
    private var logoMargin = 60
    private var btnMargin = 120
    private var loginActivityCreated = false
    /**
     * Until onTobitLoginActivityCreated sets this, createOrShowLoginDialog finishes the login
     * activity instead of showing it.
     */
    private var isTobitLoginActivityCreated = false

    /**
     * Lets other code retry the dialog by posting this runnable.
     */
    var retryLoginDialog: Runnable = Runnable { createOrShowLoginDialog() }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Runs before super.onCreate and setContentView, because requestWindowFeature must be
        // called before content is added.
        setFullscreenFlags()
        super.onCreate(savedInstanceState)

        // A second launch finishes at once while the first instance lives; it returns before
        // registering on the event bus.
        if (instance != null) {
            finish()
            return
        }
        instance = this

        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_LOCKED

        SlitteApp.setStatusBarTextColor(this, SlitteApp.isDarkModeOn(this))
        setContentView(R.layout.activity_startlogin)

        ivChaynsLogo = findViewById(R.id.ivChaynsLogo)
        ivChaynsLogoBackground = findViewById(R.id.ivChaynsLogoBackground)
        ivChaynsLogoPlaceholder = findViewById(R.id.imagePlaceholder)

        blurView = findViewById(R.id.blurView)


        tvInfo = findViewById(R.id.tvInfo)
        tvInfoWhyHolder = findViewById(R.id.tvInfoWhyHolder)
        tvInfoErrorHolder = findViewById(R.id.tvInfoErrorHolder)

        setupSmallWaitCursor()

        // The holders get the same texts as tvInfo but stay transparent; they only supply heights
        // that expand caches.
        tvInfoWhyHolder?.let {

            it.alpha = 0f

            val ubuntuFontHeader: Typeface = Typeface.createFromAsset(assets, "TobitHeadline.ttf")


            val style = SpannableStringBuilder(resources.getString(R.string.loginactivity_why_text_1))
            it.text = style
        }

        tvInfoErrorHolder?.let {

            it.alpha = 0f

            it.setText(R.string.loginactivity_no_network_text)

        }


        // In the Chayns app the logo and its background are pushed down below the navigation bar
        // by its height plus offset.
        if (SlitteApp.isChaynsApp()) {
            val layoutParamsLogo = ivChaynsLogo?.layoutParams as? CoordinatorLayout.LayoutParams
            val layoutParamsBackground = ivChaynsLogoBackground?.layoutParams as? CoordinatorLayout.LayoutParams

            val offset = SlitteApp.getNavigationBarHeight() + SlitteApp.getNavigationBarOffset(this)
            layoutParamsLogo?.setMargins(layoutParamsLogo.leftMargin, offset, layoutParamsLogo.rightMargin, layoutParamsLogo.bottomMargin)
            layoutParamsLogo?.let {
                ivChaynsLogo?.layoutParams = it
            }

            layoutParamsBackground?.setMargins(layoutParamsBackground.leftMargin, offset, layoutParamsBackground.rightMargin, layoutParamsBackground.bottomMargin)
            layoutParamsBackground?.let {
                ivChaynsLogoBackground?.layoutParams = it
            }

            val navigationBarHeightDp = SlitteApp.getNavigationBarHeight().toFloat() / resources.displayMetrics.density
            // Example: a 168 px bar at density 3 is 56 dp, which is at least 40, so with an offset
            // of 192 px spacing becomes 64; a bar under 40 dp gives 0.
            spacing = if (navigationBarHeightDp.toInt() >= 40) offset / 3 else 0

            val placeholderLayoutParams = ivChaynsLogoPlaceholder?.layoutParams as? RelativeLayout.LayoutParams
            // The placeholder's bottom margin takes the same spacing.
            placeholderLayoutParams?.setMargins(placeholderLayoutParams.leftMargin, placeholderLayoutParams.topMargin, placeholderLayoutParams.rightMargin, spacing)
            placeholderLayoutParams?.let {
                ivChaynsLogoPlaceholder?.layoutParams = it
            }

            //Show logo at once when started with a centered logo, otherwise fade it in
            val intent = intent
            if (intent != null && intent.hasExtra("CENTER_LOGO")) {
                ivChaynsLogoBackground?.alpha = 1f
                ivChaynsLogo?.alpha = 1f
            } else {
                ivChaynsLogoBackground?.animate()?.alpha(1f)?.setDuration(500)
                ivChaynsLogo?.animate()?.alpha(1f)?.setDuration(500)
            }

        }

        m_animatorSet = AnimatorSet()
        // A restored state saved with anim_completed sets the duration to 0.
        if (savedInstanceState != null && savedInstanceState.getBoolean("anim_completed", false)) {
            duration = 0
        }

        setupButtons()

        EventBus.getInstance().register(this)


        // Resets WebDialog state left over from an earlier session when a web dialog exists.
        if (WebDialog.getInstance().webViewDialog != null) {
            WebDialog.getInstance().returnDefaultValue()
            WebDialog.getInstance().resetWebDialogs()
        }

        // The buttons fade in one second after creation.
        Handler().postDelayed({ initialButtonAnim() }, 1000)

        initBlurView()

    }

    override fun onResume() {
        Log.v(TAG, "onResume")
        super.onResume()
    }

    override fun onStop() {
        Log.v(TAG, "onStop")
        super.onStop()
    }

    override fun onDestroy() {

        // Only the registered instance tears down the login activity and clears the singleton; a
        // duplicate that finished in onCreate skips this.
        if (instance === this) {
            TobitLoginActivity.instance?.finish()
            loginActivityCreated = false
            instance = null
        }

        // A duplicate instance never registered, so unregistering can throw; the catch keeps
        // onDestroy going.
        try {
            EventBus.getInstance().unregister(this)
        } catch (e: Exception) {
            e.printStackTrace()
        }

        super.onDestroy()

        if (WebDialog.getInstance().webViewDialog != null) {
            WebDialog.getInstance().returnDefaultValue()
            WebDialog.getInstance().resetWebDialogs()
        }
    }

    /**
     * Blurs the content root, clears each frame with the window background, and updates the blur
     * on every frame with radius 1.5.
     */
    private fun initBlurView() {

        val windowDecoView = window.decorView
        val rootView: ViewGroup = windowDecoView.findViewById<View>(android.R.id.content) as ViewGroup

        val windowBackground = windowDecoView.background

        blurView?.setupWith(rootView)?.setFrameClearDrawable(windowBackground)?.setBlurAlgorithm(RenderScriptBlur(this))?.setBlurRadius(1.5f)?.setBlurAutoUpdate(true)?.setHasFixedTransformationMatrix(true)
    }

    /**
     * Starts the slide and fade of one button together on the UI thread.
     */
    private inner class FadeInButtonStarter(private val translate: ObjectAnimator,
                                            private val fadeIn: ObjectAnimator) : Runnable {

        override fun run() {
            translate.start()
            fadeIn.start()
        }
    }

    private fun initialButtonAnim() {
        fadeInButton(btnWhy)
        fadeInButton(btnNext)
    }

    /**
     * Slides the button between the two dimension offsets in 500 ms while alpha goes 0.25 to 1;
     * with keyframes 0.25, 1, 1 alpha reaches 1 at the midpoint of the animated fraction and
     * holds.
     */
    private fun fadeInButton(view: View?) {
        if (view == null) {
            return
        }

        val translate = ObjectAnimator.ofFloat(view, "translationY", resources.getDimension(R.dimen.start_button_y_translation), resources.getDimension(R.dimen.end_button_y_translation))
        translate.duration = 500
        // The listener forces alpha to 1 as soon as the slide starts.
        translate.addListener(FadeInButtonListener(view))

        val fadeIn = ObjectAnimator.ofFloat(view, "alpha", 0.25f, 1f, 1f)
        fadeIn.duration = 500

        runOnUiThread(FadeInButtonStarter(translate, fadeIn))
    }

    override fun onPause() {

        Log.v(TAG, "onPause")

        super.onPause()
    }

    /**
     * super is not called, so back never closes this screen; it only clears
     * doubleBackToExitPressedOnce after 500 ms.
     */
    override fun onBackPressed() {
        Handler().postDelayed({ doubleBackToExitPressedOnce = false }, 500)
    }

    /**
     * Does nothing unless a login activity exists; then it is finished and the blur hidden.
     */
    fun resetLogin() {
        TobitLoginActivity.instance?.let {
            it.finish()
            showBlurView(false)
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        // onCreate reads this flag back to set the animation duration to 0.
        if (m_animationCompleted) {
            outState.putBoolean("anim_completed", true)
        }
        super.onSaveInstanceState(outState)
    }

    private fun setFullscreenFlags() {
        //hide title and action bar, lay out in the whole screen
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        window.addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN)
        supportActionBar?.hide()
    }

    private inner class FadeInButtonListener(private val m_btn: View) : Animator.AnimatorListener {
        override fun onAnimationStart(animation: Animator) {
            m_btn.setAlpha(1f)
        }

        override fun onAnimationEnd(animation: Animator) {

        }

        override fun onAnimationCancel(animation: Animator) {

        }

        override fun onAnimationRepeat(animation: Animator) {

        }
    }

    /**
     * Only makes btnNext visible; no animation runs here.
     */
    fun startButtonsAnimation() {
        btnNext?.visibility = View.VISIBLE
    }

    /**
     * Marks the login activity ready and tries the dialog at once; before this call
     * createOrShowLoginDialog finishes that activity.
     */
    fun onTobitLoginActivityCreated() {
        isTobitLoginActivityCreated = true
        createOrShowLoginDialog()
    }

    private fun setupButtons() {

        btnNext = findViewById(R.id.btnNext)
        btnWhy = findViewById(R.id.btnWhy)
        llButtons = findViewById(R.id.llButtons)

        (btnNext?.layoutParams as? RelativeLayout.LayoutParams)?.run {
            // Example: a 1920 px screen with a 126 px navigation bar gives 960 + 252 = 1212 px.
            bottomMargin = (SlitteApp.getScreenHeight() / 2f).toInt() + 2 * SlitteApp.getNavigationBarHeight()
        }

        val background: Drawable? = getDrawable(R.drawable.rounded_corner)

        if (background != null) {
            // mutate keeps the white tint from reaching other users of the shared drawable state.
            background.mutate()
            background.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP)
        }

        btnNext?.background = background
        val parent = btnNext?.parent as? View

        // Enlarge the touch area of the next button
        parent?.post {
            val delegateArea = Rect()
            btnNext?.getHitRect(delegateArea)
            delegateArea.top -= 100
            delegateArea.left -= 100
            delegateArea.bottom += 100
            delegateArea.right += 200
            parent.touchDelegate = TouchDelegate(delegateArea, btnNext)


        }

        btnNext?.setOnClickListener { createOrShowLoginDialog() }

        // The why button shows as plain text on a transparent background.
        btnWhy?.background = null
        btnWhy?.setBackgroundColor(Color.TRANSPARENT)
        btnWhy?.setOnClickListener { buttonWhyAction() }
    }

    private inner class FadeOutButtonWhyRunnable(private val fadeOut: ObjectAnimator?) : Runnable {

        override fun run() {
            fadeOut?.start()

        }
    }

    private inner class ResetViewButtonsRunnable(private val transY: ObjectAnimator) : Runnable {

        override fun run() {
            transY.start()

        }
    }

    private inner class ResetViewLogoRunnable(private val transY: ObjectAnimator) : Runnable {

        override fun run() {
            transY.start()

        }
    }

    /**
     * Fades the why button from 1 to 0 in 500 ms and then makes it INVISIBLE, so it keeps its
     * place in the layout.
     */
    private fun fadeOutButtonWhy() {

        btnWhy?.let {
            val fadeOut = ObjectAnimator.ofFloat(it, "alpha", 1f, 0f, 0f)
            fadeOut.duration = 500
            fadeOut.addListener(object : Animator.AnimatorListener {
                override fun onAnimationStart(animation: Animator) {

                }

                override fun onAnimationEnd(animation: Animator) {
                    btnWhy?.visibility = View.INVISIBLE
                }

                override fun onAnimationCancel(animation: Animator) {

                }

                override fun onAnimationRepeat(animation: Animator) {

                }
            })

            runOnUiThread(FadeOutButtonWhyRunnable(fadeOut))
        }

    }

    /**
     * Pops v in from scale 0 to 1 and moves the button row down and the logo up so the text fits
     * between them; isError picks the error height over the why height, and animateOnlyText skips
     * the moves when the text was already showing. Example: why height 300, spacing 0, row height
     * 200, btnMargin 120 gives a row offset of 150 - 0 - 100 + 120 = 170; a 240 px logo with
     * logoMargin 60 gives -(150 + 120 + 60 + 0) = -330.
     */
    private fun expand(v: View, isError: Boolean, animateOnlyText: Boolean = false) {

        // Each height is read only once, on the first expand of its kind; a missing holder leaves
        // it at -1.
        if (isError && errorTextHeight == -1) {
            errorTextHeight = tvInfoErrorHolder?.height ?: -1
        } else if (!isError && whyTextHeight == -1) {
            whyTextHeight = tvInfoWhyHolder?.height ?: -1
        }

        // An already shown text is hidden and popped in again from zero scale.
        val wasVisibleAndOpaque = v.visibility == View.VISIBLE && v.alpha == 1f

        if (wasVisibleAndOpaque) {
            v.visibility = View.GONE
        }


        // Prepare the View for the animation
        v.scaleY = 0f
        v.scaleX = 0f
        v.alpha = 1f
        v.visibility = View.VISIBLE

        v.animate()
            .scaleY(1f)
            .scaleX(1f)
            .setDuration(500)
            .start()

        // Buttons and logo already sit at the text's offsets, so only the pop animation runs.
        if (animateOnlyText && wasVisibleAndOpaque) {
            return
        }

        // Moves between two text positions take 250 ms; moves from the resting layout take 500 ms.
        var buttonTranslation = 250L
        var logoTranslation = 250L


        llButtons?.let {
            var from: Float = resources.getDimension(R.dimen.start_button_y_translation_text)

            // Start from the position of the previously shown text
            if (wasVisibleAndOpaque) {
                from = if (!isError) {
                    (errorTextHeight / 2 - spacing - it.height / 2 + btnMargin).toFloat()
                } else {
                    (whyTextHeight / 2 - spacing - it.height / 2 + btnMargin).toFloat()
                }
            } else {
                buttonTranslation = 500
            }


            val to: Float = if (!isError) {
                (whyTextHeight / 2 - spacing - it.height / 2 + btnMargin).toFloat()
            } else {
                (errorTextHeight / 2 - spacing - it.height / 2 + btnMargin).toFloat()
            }


            val translate = ObjectAnimator.ofFloat(it, "translationY", from, to)
            translate.duration = buttonTranslation
            translate.start()

            (ivSmallWaitCursor?.layoutParams as? RelativeLayout.LayoutParams)?.run {
                topMargin = to.toInt()
                ivSmallWaitCursor?.layoutParams = this
            }
        }

        ivChaynsLogo?.let {
            var from: Float = resources.getDimension(R.dimen.start_logo_y_translation_text)
            // The logo uses the same rule as the row but a negative offset, which moves it up by
            // half the text, half its own height, logoMargin and spacing.
            if (wasVisibleAndOpaque) {
                from = if (!isError) {
                    ((errorTextHeight / 2 + it.height / 2 + logoMargin + spacing) * (-1)).toFloat()
                } else {
                    ((whyTextHeight / 2 + it.height / 2 + logoMargin + spacing) * (-1)).toFloat()
                }
            } else {
                logoTranslation = 500
            }


            val to: Float = if (!isError) {
                ((whyTextHeight / 2 + it.height / 2 + logoMargin + spacing) * (-1)).toFloat()
            } else {
                ((errorTextHeight / 2 + it.height / 2 + logoMargin + spacing) * (-1)).toFloat()
            }

            val translate = ObjectAnimator.ofFloat(it, "translationY", from, to)
            translate.duration = logoTranslation
            translate.start()

        }
    }

    /**
     * Hides the why button and pops the why text into tvInfo with full button and logo moves.
     */
    private fun buttonWhyAction() {

        val fadeUp = ObjectAnimator.ofFloat(btnWhy, "alpha", 0.25f, 1f, 1f)
        fadeUp.duration = 500

        runOnUiThread {

            if (tvInfo == null) {
                tvInfo = findViewById(R.id.tvInfo)
            }

            fadeOutButtonWhy()

            val ubuntuFontHeader = Typeface.createFromAsset(assets, "TobitHeadline.ttf")

            val style = SpannableStringBuilder(resources.getString(R.string.loginactivity_why_text_1))
            tvInfo?.text = style


            tvInfo?.let {
                expand(it, false)
                isWhyInfo = true
            }

        }
    }

    /**
     * Each check returns on its own, so order matters: a missing activity is created first, a
     * pending wait swallows the tap, and the network is checked before the activity's ready and
     * webview flags.
     */
    private fun createOrShowLoginDialog() {

        val loginActivity = TobitLoginActivity.instance

        if (loginActivity == null) {
            // Starts a new login activity after a 200 ms delay, with the dialog extra set.
            createLoginActivity(true)
            return
        }

        if (showNoNetworkRunnable != null) {
            return
        }

        //Check if has Internet connection
        if (!checkNetworkConnected()) {
            tvInfo?.let {
                it.setText(R.string.loginactivity_no_network_text)
                expand(it, true, !isWhyInfo)
            }
            loginActivity.finish()
            return
        }




        if (!isTobitLoginActivityCreated) {
            loginActivity.finish()
            return
        }

        //If webview from tobitloginactivity is still loading register callbacks and wait for webview to be loaded
        if (loginActivity.isWebviewLoading) {
            showSmallWaitCursor()
            registerWebviewLoadedCallbacks()
            return
        }

        //If webview from tobitloginactivity is unable to load recreate it
        if (loginActivity.isWebviewUnableToLoad) {
            createLoginActivity(true)
            return
        }


        // After an offline failure the webview is reloaded first, and WebviewReloadRunnable is
        // posted for 2000 ms later.
        if (noInternet) {
            showSmallWaitCursor()
            loginActivity.reloadWebview()
            Handler().postDelayed(WebviewReloadRunnable(loginActivity), 2000)
            noInternet = false
            return
        }

        // All checks passed: blur the background and show the login dialog.
        showBlurView(true)
        loginActivity.showLoginActivity()

    }

    private fun showBlurView(show: Boolean) {
        runOnUiThread(ShowBlurViewRunnable(this@StartLoginActivity, show))
    }

    /**
     * Returns false and shows the network error when there is no connection, otherwise true; on
     * success an error text still on screen is reset away.
     */
    private fun checkNetworkConnected(): Boolean {

        if (!StaticMethods.hasNetworkConnection(this)) {
            noInternet = true

            if (tvInfo == null) {
                tvInfo = findViewById(R.id.tvInfo)
            }

            // With no text shown the error gets full moves and btnNext is made visible; over the
            // why text the error replaces it and the why button fades back in; an error already
            // shown is left as it is.
            if ((tvInfo?.visibility ?: View.GONE) != View.VISIBLE) {
                tvInfo?.let { expand(it, true) }
                startButtonsAnimation()
            } else {
                if (isWhyInfo) {
                    tvInfo?.let { expand(it, true) }
                    fadeInButton(btnWhy)
                }
            }

            // Cancels a pending webview wait, since the error is now shown directly.
            showNoNetworkRunnable?.let {
                m_Handler.removeCallbacks(it)
                showNoNetworkRunnable = null
            }

            tvInfo?.setText(R.string.loginactivity_no_network_text)

            isWhyInfo = false

            return false

        } else {

            if ((tvInfo?.visibility ?: View.GONE) != View.GONE && !isWhyInfo) {
                resetView()
            }

        }

        return true
    }

    /**
     * Races the webview-loaded callback against a 10 s timeout; whichever comes first clears the
     * other, and both end by hiding the spinner.
     */
    private fun registerWebviewLoadedCallbacks() {

        if (tvInfo == null) {
            tvInfo = findViewById(R.id.tvInfo)
        }

        val tobitLoginActivity = TobitLoginActivity.instance

        // On timeout the callback is removed and the network error is shown.
        showNoNetworkRunnable = Runnable {
            showNoNetworkRunnable = null
            tobitLoginActivity?.setWebviewLoadedCallback(null)
            hideSmallWaitCursor()
            tvInfo?.setText(R.string.loginactivity_no_network_text)
            isWhyInfo = false

            tvInfo?.let { expand(it, true) }

        }

        tobitLoginActivity!!.setWebviewLoadedCallback(Callback<Boolean> { data ->
            m_Handler.removeCallbacks(showNoNetworkRunnable)
            showNoNetworkRunnable = null
            hideSmallWaitCursor()
            // On a successful load an error view is reset and the dialog flow re-enters
            // createOrShowLoginDialog; a failed load shows the error text.
            if (data == true) {

                if (!isWhyInfo) {
                    resetView()
                }

                createOrShowLoginDialog()

            } else {

                tvInfo?.let {
                    it.setText(R.string.loginactivity_no_network_text)
                    isWhyInfo = false
                    expand(it, true)
                }
            }
        })

        m_Handler.postDelayed(showNoNetworkRunnable, LOGIN_DIALOG_TIMEOUT.toLong())
    }

    /**
     * Finishes any existing login activity, then after 200 ms starts a new one, but only if no
     * instance is registered by then; INTENT_EXTRA_SHOW_DIALOG carries showDialog.
     */
    private fun createLoginActivity(showDialog: Boolean) {

        if (TobitLoginActivity.instance != null) {
            TobitLoginActivity.instance?.let {
                (it as? Activity)?.finish()
            }
        }

        Handler().postDelayed({

            if (TobitLoginActivity.instance != null) {
                return@postDelayed
            }

            loginActivityCreated = true

            val loginIntent = Intent(this@StartLoginActivity, TobitLoginActivity::class.java)
            loginIntent.putExtra("INTENT_EXTRA_SHOW_DIALOG", showDialog)
            loginIntent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
            loginIntent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
            startActivity(loginIntent)

        }, 200)

    }

    /**
     * One linear, endless turn per second about the view's centre, tinted with the dark-mode text
     * colour.
     */
    private fun setupSmallWaitCursor() {
        ivSmallWaitCursor = findViewById(R.id.ivSmallWaitCursor)

        val colorFilter: Int = ContextCompat.getColor(this, R.color.more_bottom_text_color_dark_mode)
        ivSmallWaitCursor?.setColorFilter(colorFilter, PorterDuff.Mode.SRC_ATOP)

        smallWaitCursorAnimation = RotateAnimation(0f, 360f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f)
        smallWaitCursorAnimation?.duration = 1000
        smallWaitCursorAnimation?.repeatCount = Animation.INFINITE
        smallWaitCursorAnimation?.interpolator = LinearInterpolator()
    }

    /**
     * Fades the spinner in over 300 ms with a delayed transition on its parent, then starts
     * rotating it; it is set up lazily if needed.
     */
    fun showSmallWaitCursor() {

        if (ivSmallWaitCursor == null) {
            setupSmallWaitCursor()
        }
        val parent = ivSmallWaitCursor?.parent as? ViewGroup

        val transition = Fade(Fade.MODE_IN)
        transition.duration = 300
        transition.addTarget(ivSmallWaitCursor)
        TransitionManager.beginDelayedTransition(parent, transition)

        ivSmallWaitCursor?.run {
            visibility = View.VISIBLE
            startAnimation(smallWaitCursorAnimation)
        }
    }

    /**
     * JvmOverloads gives Java callers a no-argument version as well.
     */
    @JvmOverloads
    fun hideSmallWaitCursor(withAnimation: Boolean = false) {

        if (ivSmallWaitCursor == null) {
            return
        }

        ivSmallWaitCursor?.let {
            val parent = it.parent as? ViewGroup


            val transition = Fade(Fade.MODE_OUT)
            transition.duration = 300
            transition.addTarget(ivSmallWaitCursor)

            // With animation, a 300 ms fade-out runs and HideSmallWaitCursorRunnable is posted for
            // when it ends; without it the rotation stops at once; the view is GONE either way.
            if (withAnimation) {
                TransitionManager.beginDelayedTransition(parent, transition)

                it.postDelayed(HideSmallWaitCursorRunnable(it), 300)
            } else {
                it.clearAnimation()
            }

            it.visibility = View.GONE
        }
    }

    /**
     * Moves buttons and logo from the current text's offsets back to 0 and fades the text out, all
     * in 500 ms; the callback runs when the logo animation ends or is cancelled, or at once when
     * no fully shown text exists.
     */
    private fun resetView(onFinishCallback: Callback<Void>? = null) {

        if (tvInfo == null || tvInfo!!.visibility != View.VISIBLE || tvInfo!!.alpha != 1f) {
            onFinishCallback?.callback(null)
            return
        }

        // Uses the same formulas as expand, so the start values match where expand left the views.
        val logoTransitionOffset: Float = if (!isWhyInfo) {
            ((errorTextHeight / 2 + ivChaynsLogo!!.height / 2 + logoMargin + spacing) * (-1)).toFloat()
        } else {
            ((whyTextHeight / 2 + ivChaynsLogo!!.height / 2 + logoMargin + spacing) * (-1)).toFloat()
        }

        val source: Float = if (!isWhyInfo) {
            (errorTextHeight / 2 - spacing - llButtons!!.height / 2 + btnMargin).toFloat()
        } else {
            (whyTextHeight / 2 - spacing - llButtons!!.height / 2 + btnMargin).toFloat()
        }


        runOnUiThread { tvInfo?.animate()?.alpha(0f)?.setDuration(500)?.start() }

        llButtons?.let {
            val translate = ObjectAnimator.ofFloat(it, "translationY", source, 0f)
            translate.duration = 500
            runOnUiThread(ResetViewButtonsRunnable(translate))
        }

        ivChaynsLogo?.let {
            val translateLogo = ObjectAnimator.ofFloat(it, "translationY", logoTransitionOffset, 0f)
            translateLogo.duration = 500

            translateLogo.addListener(object : Animator.AnimatorListener {
                override fun onAnimationStart(p0: Animator) {

                }

                override fun onAnimationEnd(p0: Animator) {
                    onFinishCallback?.callback(null)
                }

                override fun onAnimationCancel(p0: Animator) {
                    onFinishCallback?.callback(null)
                }

                override fun onAnimationRepeat(p0: Animator) {

                }
            })

            runOnUiThread(ResetViewLogoRunnable(translateLogo))
        }


        // Set at once, before the animations finish.
        isWhyInfo = true
    }

    /**
     * Asks an existing SlitteActivity to reload its tabs, then starts it with CENTER_LOGO so it
     * shows the logo without fading, with no transition for this and the login activity.
     */
    private fun startSlitteActivity() {
        runOnUiThread {

            //Load tabs, then start Slitte activity
            SlitteActivity.instance?.loadTabs(true)

            val slitteIntent = Intent(this@StartLoginActivity, SlitteActivity::class.java)
            slitteIntent.putExtra("INTENT_ACTION_RELOAD_TAPP", true)
            slitteIntent.putExtra("CENTER_LOGO", true)

            startActivity(slitteIntent)
            overridePendingTransition(0, 0)

            //If loginactivity exists disable its transition too
            TobitLoginActivity.instance?.overridePendingTransition(0, 0)
        }
    }

    @Subscribe
    fun onStartSlitteActivity(event: OnStartSlitteActivityEvent) {
        // In the Chayns app a missing login is only logged; it does not stop the handler.
        if (SlitteApp.isChaynsApp()) {

            if (!LoginManager.getInstance()!!.isLoggedIn) {
                Log.e(TAG, "OnStartSlitteActivityEvent called without login")
            }
        }

        // Without force-login the event is ignored here.
        if (!SettingsManager.getINSTANCE().isForceLogin()) {
            return
        }

        // The start waits for resetView to finish so the next screen opens from the resting
        // layout.
        if (LoginManager.getInstance()!!.isLoggedIn) {
            resetView(object : Callback<Void> {
                override fun callback(data: Void?) {
                    startSlitteActivity()
                }
            })
        }
    }

    companion object {
        /**
         * Milliseconds to wait for the webview-loaded callback before showing the network error.
         */
        private const val LOGIN_DIALOG_TIMEOUT = 10000

        val TAG: String = StartLoginActivity::class.java.name

        /**
         * Renames the property getter so it does not clash on the JVM with the explicit
         * getInstance below; only this class can assign the instance.
         */
        @get:JvmName("getInstanceValue")
        var instance: StartLoginActivity? = null
            private set

        @JvmStatic
        fun getInstance(): StartLoginActivity? = instance
    }
}
