package com.Renrivo.android.slitte

import android.animation.ArgbEvaluator
import android.animation.ValueAnimator
import android.app.Activity
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.ColorDrawable
import android.hardware.SensorEventListener
import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout
import androidx.core.content.ContextCompat
import com.Renrivo.android.colors.ColorManager
import com.Renrivo.android.slitte.components.CustomBottomNavigationView
import com.Renrivo.android.slitte.data.FileManager
import com.Renrivo.android.slitte.fragments.base.OnTappScrollInterface
import com.Renrivo.android.slitte.keyboard.KeyboardHeightObserver
import com.Renrivo.android.slitte.manager.SettingsManager
import com.Renrivo.android.slitte.navigation.BaseNavigationManager
import com.Renrivo.android.slitte.nlevellist.NLevelAdapter
import com.Renrivo.android.slitte.web.IChaynsWebView
import com.Renrivo.android.slitte.widgets.CustomToast
import com.renrivo.utilities.logger.Log
import java.io.File

class SlitteActivity : BaseFragmentActivity(), BaseNavigationManager.OnPageChanged, OnTappScrollInterface, BaseFragmentActivity.IActivityResult, NLevelAdapter.IActivityInfo, IChaynsWebView.AdContainerListener, SensorEventListener, KeyboardHeightObserver {

    internal var rlBottomNavigationView: RelativeLayout? = null
    internal var rlBottomNavigationViewContainer: RelativeLayout? = null
    private var rlMainContent: RelativeLayout? = null
    internal var centerIcon: ImageView? = null
    private var customBottomNavigationView: CustomBottomNavigationView? = null

    internal var chaynsSiteColorMode: ColorManager.MODE? = null
    private var chaynsSiteViewColor: String? = null
    private var locationColorMode = ColorManager.MODE.LIGHT

    private var navigationManager: BaseNavigationManager? = null

    internal var isFirstImageShown: Boolean = false

    fun setToolbarBackgroundColor(close: Boolean, checkLocation: Boolean, activity: Activity?) {
        // This does nothing outside the chayns app or before the bottom navigation exists.
        if (SlitteApp.isChaynsApp() && customBottomNavigationView != null) {
            var customBottomNavBarBackgroundColor = ContextCompat.getColor(this, R.color.custom_bootom_nav_bar_background_light_mode)
            var customBottomNavBarInactiveColor = ContextCompat.getColor(this, R.color.custom_bootom_nav_bar_inactive_light_mode)
            var customBottomNavBarBorderColor = ContextCompat.getColor(this, R.color.custom_bootom_nav_bar_border_light_mode)
            var customBottomNavBarBorderColorStart = ContextCompat.getColor(this, R.color.custom_bootom_nav_bar_border_light_mode)

            var customMoreBottomNavBarBackgroundColorStart = ContextCompat.getColor(this, R.color.custom_bootom_nav_bar_background_light_mode)
            var customMoreBottomNavBackgroundColor = ContextCompat.getColor(this, R.color.more_bottom_background_color_light_mode)
            var customMoreBottomNavTextColor = ContextCompat.getColor(this, R.color.more_bottom_text_color_light_mode)
            var customMoreBottomNavBackgroundNameColor = ContextCompat.getColor(this, R.color.more_bottom_text_color_light_mode)
            var customMoreBottomNavBackgroundDotColor = ContextCompat.getColor(this, R.color.more_bottom_background_name_color_light_mode)
            var customMoreBottomNavBackgroundColorEnd = ContextCompat.getColor(this, R.color.custom_bootom_nav_bar_inactive_light_mode)
            val isDarkModeOn = SlitteApp.isDarkModeOn(activity ?: this)
            // When checkLocation is false, the location counts as ready.
            val isLocationReady = !checkLocation || isChaynsSiteViewCreated()
            // true when the bar keeps its current color mode, so the animation starts at the target color
            var isColorModeUnchanged = false
            // Device dark mode always selects the dark palette. Otherwise light is used when
            // closing, when the site is not dark, or when the location view is not ready yet.
            if (!isDarkModeOn && (close || chaynsSiteColorMode != ColorManager.MODE.DARK || !isLocationReady)) {
                if (locationColorMode == ColorManager.MODE.LIGHT) {
                    isColorModeUnchanged = true
                } else {
                    // On a switch from dark to light, the start colors come from the dark palette
                    // so the transition begins at the old look.
                    customMoreBottomNavBarBackgroundColorStart =  ContextCompat.getColor(this,  R.color.custom_bootom_nav_bar_background_dark_mode)
                    customBottomNavBarBorderColorStart =  ContextCompat.getColor(this,  R.color.custom_bootom_nav_bar_border_dark_mode)
                    customMoreBottomNavBackgroundNameColor =  ContextCompat.getColor(this,  R.color.more_bottom_background_color_dark_mode)
                }
                // This must be assigned after the comparison above, so the next call can tell
                // whether the mode changed.
                locationColorMode = ColorManager.MODE.LIGHT
                CustomToast.setNewColor()
            } else {
                if (locationColorMode == ColorManager.MODE.DARK) {
                    isColorModeUnchanged = true
                }
                locationColorMode = ColorManager.MODE.DARK
                CustomToast.setNewColor()
                customBottomNavBarBackgroundColor =  ContextCompat.getColor(this,  R.color.custom_bootom_nav_bar_background_dark_mode)
                customBottomNavBarInactiveColor =  ContextCompat.getColor(this,  R.color.custom_bootom_nav_bar_inactive_dark_mode)
                customBottomNavBarBorderColor =  ContextCompat.getColor(this,  R.color.custom_bootom_nav_bar_border_dark_mode)
                customMoreBottomNavBackgroundColor =  ContextCompat.getColor(this,  R.color.more_bottom_background_color_dark_mode)
                customMoreBottomNavTextColor =  ContextCompat.getColor(this,  R.color.more_bottom_text_color_dark_mode)
                customMoreBottomNavBackgroundDotColor =  ContextCompat.getColor(this,  R.color.more_bottom_background_name_color_dark_mode)
                customMoreBottomNavBackgroundColorEnd =  ContextCompat.getColor(this,  R.color.custom_bootom_nav_bar_inactive_dark_mode)
            }

            // The animation runs from the previous mode's border color to the new one. When the
            // mode is unchanged, start and end are equal, so the bar is repainted without a
            // visible transition.
            val animator = ValueAnimator.ofObject(ArgbEvaluator(), if (isColorModeUnchanged) customBottomNavBarBorderColor else customBottomNavBarBorderColorStart, customBottomNavBarBorderColor)
            animator.duration = resources.getInteger(R.integer.navigation_animation_duration).toLong()
            // Both views receive the same interpolated color on every frame.
            animator.addUpdateListener { valueAnimator -> rlBottomNavigationView?.setBackgroundColor(valueAnimator.animatedValue as Int)
                rlBottomNavigationViewContainer?.setBackgroundColor(valueAnimator.animatedValue as Int) }
            runOnUI(SetToolbarBackgroundColor2(this, findViewById<View>(R.id.tempBackground), isColorModeUnchanged, customMoreBottomNavBackgroundColor, customMoreBottomNavTextColor, customMoreBottomNavBackgroundDotColor, customMoreBottomNavBackgroundColorEnd, customMoreBottomNavBackgroundNameColor, customBottomNavBarBackgroundColor, customBottomNavBarInactiveColor, customMoreBottomNavBarBackgroundColorStart, animator))
        }
    }

    /**
     * Only an exact match on a plain ColorDrawable counts. A null view or any other drawable gives
     * false.
     */
    internal fun isCurrentBackgroundColor(view: View?, color: Int): Boolean {
        val currentBackground = view?.background
        if (currentBackground is ColorDrawable) {
            val colorDrawable = currentBackground as ColorDrawable?
            return colorDrawable!!.color == color
        }
        return false
    }

    fun setChaynsLocationColors(invalidate: Boolean = true) {
        navigationManager?.chaynsLocationFragment?.let { chaynsLocationFragment ->

            if(!chaynsLocationFragment.isStickyLocation) {
                chaynsLocationFragment.webView?.setBackgroundColor(getTappBackground(chaynsSiteColorMode
                        ?: ColorManager.MODE.LIGHT, chaynsSiteViewColor))
                if (invalidate) chaynsLocationFragment.webView?.invalidate()
            }
            chaynsLocationFragment.setColorMode(chaynsSiteColorMode)
            chaynsLocationFragment.setChaynsSiteMainColor(chaynsSiteViewColor)
        }
    }

    private fun setStatusBarColor(isClosing: Boolean = false) {
        // Once the first image is shown, the status bar is left as is and centerIcon is not hidden
        // either.
        if (isFirstImageShown) {
            return
        }
        if (SlitteApp.isChaynsApp()) {
            // This is null when there is no bottom navigation or no item at the current index.
            val customTab = if (customBottomNavigationView != null) customBottomNavigationView!!
                    .getMenuItemAt(customBottomNavigationView!!.currentTabIndex)
                    ?.tab
            else
                null
            val isDarkMode = (SlitteApp.isChaynsApp() && (SlitteApp.isDarkModeOn(this) || locationColorMode == ColorManager.MODE.DARK)) ||
                    (!SlitteApp.isChaynsApp() && ColorManager.getINSTANCE().mode == ColorManager.MODE.DARK)

            // Site colors reach the status bar only when not closing, the site view is visible,
            // its mode is known, a tab is selected, and neither the selected tab nor the visible
            // content is the smart client.
            if (!isClosing && isChaynsSiteViewVisible() && chaynsSiteColorMode != null && customTab != null && customTab.tappID != smartClientTappId && !isSmartClientVisible) {
                SlitteApp.setStatusBarColor(this, getTappBackground(chaynsSiteColorMode!!, chaynsSiteViewColor))
                val colorMode = navigationManager?.chaynsLocationFragment?.colorMode
                SlitteApp.setStatusBarTextColor(this, colorMode == ColorManager.MODE.DARK)
            } else {
                if (isDarkMode) {
                    // 0 is a fully transparent ARGB color.
                    SlitteApp.setStatusBarColor(this, 0)
                } else {
                    if (customBottomNavigationView?.getMenuItemAt(customBottomNavigationView?.currentTabIndex ?: -1) != null) {
                        SlitteApp.setStatusBarColor(this, 0)
                    } else {
                        SlitteApp.setStatusBarColor(this, 0)
                    }
                }
                SlitteApp.setStatusBarTextColor(this, isDarkMode)
            }
        } else {
            SlitteApp.setStatusBarColor(this, ColorManager.getINSTANCE().tappBackground)
            SlitteApp.setStatusBarTextColor(this, ColorManager.getINSTANCE().mode == ColorManager.MODE.DARK)
        }

        centerIcon?.visibility = View.GONE
    }

    internal fun setBackgroundColor(mode: String?) {
        setBackgroundColor(mode, true)
    }

    private fun setBackgroundColor(mode: String?, isChangingFragments: Boolean) {
        if (mode != null) {
            Log.v(TAG, "setBackgroundColor -> $mode")
        } else {
            Log.v(TAG, "setBackgroundColor -> null")
            // A null mode leaves chaynsSiteColorMode unchanged.
            return
        }

        var colorMode: ColorManager.MODE
        // "1" maps to dark and "2" to pure. Any other value maps to light.
        when (mode) {
            "1" -> colorMode = ColorManager.MODE.DARK
            "2" -> colorMode = ColorManager.MODE.PURE
            else -> colorMode = ColorManager.MODE.LIGHT
        }
        chaynsSiteColorMode = colorMode

        if (SlitteApp.isChaynsApp() && isChangingFragments) {
            // The location readiness check is skipped here, since the mode was just set from the
            // site.
            setToolbarBackgroundColor(false, false, this)
        }
    }

    internal fun getTappBackground(colorMode: ColorManager.MODE, mainColor: String?): Int {
        // Without a main color the background is plain white, whatever the mode.
        if (mainColor == null) {
            return Color.WHITE
        }
        var backgroundColor = 0
        var alpha = 0f
        when (colorMode) {
            ColorManager.MODE.DARK -> {
                alpha = 0.1f
                backgroundColor = ColorManager.COLORS.BACKGROUND10.color
            }
            ColorManager.MODE.LIGHT -> {
                alpha = 0.07f
                backgroundColor = ColorManager.COLORS.WHITE.color
            }
            // PURE keeps alpha at 0 over white, unlike the tinted DARK and LIGHT modes.
            ColorManager.MODE.PURE -> backgroundColor = ColorManager.COLORS.WHITE.color
        }

        try {
            // Color.parseColor throws on a string it cannot read. The fallback blends white
            // instead of the site color, using the same alpha and base.
            return ColorManager.getINSTANCE().calculateColor(alpha, Color.parseColor(mainColor), backgroundColor)
        } catch (e: Exception) {
            e.printStackTrace()
            return ColorManager.getINSTANCE().calculateColor(alpha, Color.WHITE, backgroundColor)
        }
    }

    // Calculate the optimal values for bitmaps to save memory
    private fun calculateInSampleSize(options: BitmapFactory.Options, reqWidth: Int, reqHeight: Int): Int {
        // Raw height and width of image
        val height = options.outHeight
        val width = options.outWidth
        var inSampleSize = 1

        // Worked example: a 4000x3000 image requested at 1000x750 gives halves of 2000x1500. One
        // pass doubles the factor to 2, then 2000/2 = 1000 is not > 1000, so the result is 2. The
        // decoded size never drops below the request, and the factor stays a power of two.
        if (height > reqHeight || width > reqWidth) {
            val halfHeight = height / 2
            val halfWidth = width / 2

            // Calculate the largest inSampleSize value that is a power of 2 and keeps both
            // height and width larger than the requested height and width.
            while (halfHeight / inSampleSize > reqHeight && halfWidth / inSampleSize > reqWidth) {
                inSampleSize *= 2
            }
        }

        return inSampleSize
    }

    // Set the optimal values for bitmaps, based on the size the Bitmap is displayed in
    private fun decodeSampledBitmap(fileName: String, reqWidth: Int, reqHeight: Int): Bitmap? {
        try {
            // First decode with inJustDecodeBounds=true to check dimensions
            val options = BitmapFactory.Options()
            options.inJustDecodeBounds = true
            // With inJustDecodeBounds set, this returns no bitmap and only fills outWidth and
            // outHeight. An undecodable file leaves them at -1, which yields a factor of 1.
            BitmapFactory.decodeFile(fileName, options)

            // Calculate inSampleSize
            options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight)

            // Decode bitmap with inSampleSize set
            options.inJustDecodeBounds = false
            return BitmapFactory.decodeFile(fileName, options)
        } catch (e: Exception) {
            Log.e(TAG, e, "decodeSampledBitmap")
        }

        return null
    }

    private fun setContainerBackground() {
        // The chayns app does not use the container background or overlay.
        if (SlitteApp.isChaynsApp()) {
            return
        }
        val locationSettings = SettingsManager.getINSTANCE().locationSettings
        val ivContainerBg = findViewById<ImageView>(R.id.ivContainerBg)
        val vContainerOverlay = findViewById<View>(R.id.vContainerOverlay)

        val backgroundColor =
                if (locationSettings?.design?.backgroundColor != null) Color.parseColor(locationSettings.design.backgroundColor) else 0
        val opacity =
                locationSettings?.design?.canvasOpacity ?: 1.0f
        // A configured color that parses to 0 is treated the same as none and falls through to the
        // background image.
        if (backgroundColor != 0) {
            // set background color
            runOnUiThread {
                ivContainerBg?.setImageDrawable(null)
                rlMainContent?.setBackgroundColor(backgroundColor)
            }
        } else {
            // set background image
            val bgImage = File(FileManager.getImagePath(SlitteApp.getAppContext(),
                    FileManager.eImageTypes.BackgroundImage, "app_background.png"))
            if (bgImage.exists()) {
                var myBitmap: Bitmap? = null

                val options = BitmapFactory.Options()
                options.inJustDecodeBounds = true
                BitmapFactory.decodeFile(bgImage.path, options)

                val imageWidth = options.outWidth
                val imageHeight = options.outHeight

                // The requested size is the image's own size, so calculateInSampleSize returns 1
                // here and the file decodes at full resolution.
                myBitmap = decodeSampledBitmap(bgImage.absolutePath, imageWidth, imageHeight)
                myBitmap?.let {
                    val drawable = BitmapDrawable(resources, it)
                    runOnUiThread(SetContainerBackground2(ivContainerBg, drawable))
                }
            }
        }

        val colorOverlay = if (SettingsManager.getINSTANCE().themeMode == ColorManager.MODE.DARK) {
            ColorManager.getINSTANCE().toolbar
        } else {
            Color.parseColor("#FFF9F9F9")
        }

        // An opacity of -1 or less uses the tapp background instead of the tinted overlay.
        val containerOverlayColor = if (opacity > -1) getColorWithAlpha(colorOverlay, opacity) else ColorManager.getINSTANCE().tappBackground
        runOnUiThread(SetContainerBackground3(vContainerOverlay, containerOverlayColor))

    }

    companion object {
        private lateinit var instance: SlitteActivity

        internal val TAG: String = SlitteActivity::class.java.simpleName
    }
}
