/*
 * Themes the action bar, status bar and task entry from the app's color settings, and forwards
 * activity and permission results to shared managers. onCreate sets window flags on older
 * platforms, runs the superclass setup and creates the Facebook CallbackManager. It then applies
 * the action bar and status bar colors. In a chayns app the light or dark choice follows system
 * dark mode or the colorMode of the open chayns location fragment, reached through
 * SlitteActivity.instance. The lifecycle callbacks keep CustomToast in step with this activity.
 */
package com.Renrivo.android.slitte

import android.app.ActivityManager
import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Build
import android.os.Bundle
import android.text.Spannable
import android.text.SpannableString
import android.text.style.AbsoluteSizeSpan
import android.text.style.ForegroundColorSpan
import android.text.style.TypefaceSpan
import android.view.WindowManager
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.graphics.BlendModeColorFilterCompat
import androidx.core.graphics.BlendModeCompat
import com.Renrivo.android.colors.ColorManager
import com.Renrivo.android.slitte.manager.BluetoothManager
import com.Renrivo.android.slitte.manager.PermissionManager
import com.Renrivo.android.slitte.widgets.CustomToast
import com.facebook.CallbackManager
import com.renrivo.utilities.logger.Log

open class BaseActivity : AppCompatActivity() {
    //region Variables
    lateinit var callbackManager: CallbackManager
        /**
         * Assigned only in onCreate, so subclasses can read it but not replace it, and reading it
         * before onCreate throws.
         */
        private set
    //endregion

    //region LifeCycle
    override fun onCreate(savedInstanceState: Bundle?) {
        Log.v(TAG, "BaseActivitiy")

        // Below API 23 the window gets the translucent status and system bar background flags;
        // from API 23 on, neither flag is set here.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
            window.setFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS, WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
        }


        super.onCreate(savedInstanceState)


        // This must exist before any onActivityResult, which forwards every result to it
        // unconditionally.
        callbackManager = CallbackManager.Factory.create()
        // Both color setters run after super.onCreate; setNavigationBarColor is not called here.
        setActionBarColor()
        setStatusBarColor()

        // set task description
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            // From API 28 the TaskDescription takes the icon as a resource id, while older levels
            // need the Bitmap decoded below. Both use the toolbar color for the task's color.
            setTaskDescription(
                ActivityManager.TaskDescription(
                    getString(R.string.location_name),
                    R.drawable.icon_286x286,
                    ColorManager.getINSTANCE().toolbar
                )
            )
        } else {
            @Suppress("DEPRECATION")
            val bm = BitmapFactory.decodeResource(resources, R.drawable.icon_286x286)
            setTaskDescription(
                ActivityManager.TaskDescription(
                    getString(R.string.location_name),
                    bm,
                    ColorManager.getINSTANCE().toolbar
                )
            )
        }
    }
    //endregion

    //region Methods
    fun setActionBarColor() {
        // Without an action bar nothing is styled, so the later !! uses on supportActionBar cannot
        // fail.
        if (supportActionBar == null) return

        supportActionBar!!.setDisplayShowTitleEnabled(true)
        supportActionBar!!.setHomeButtonEnabled(true)
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)

        // Outside a chayns app the bar takes the ColorManager toolbar color. Inside one, a light
        // or dark background is chosen and the title and back arrow are tinted to match.
        if (!SlitteApp.isChaynsApp) {
            supportActionBar!!.setBackgroundDrawable(ColorDrawable(ColorManager.getINSTANCE().toolbar))
        } else {
            val mContext: Context = this
            val isDarkModeAvailable = SlitteApp.isDarkModeOn(mContext)

            var colorActionBar: Int
            // This is null when SlitteActivity, its navigation manager or the open location
            // fragment is absent. colorMode then stays null, and only system dark mode can select
            // dark.
            val container = SlitteActivity.instance?.navigationManager?.openChaynsLocationFragment
            var colorMode: ColorManager.MODE? = null
            if (container != null) {
                colorMode = container.colorMode
            }
            // Dark is chosen when system dark mode is on or the fragment reports DARK. For
            // example, system light mode with a colorMode of LIGHT or null gives the light
            // background.
            colorActionBar =
                if (!isDarkModeAvailable && colorMode != ColorManager.MODE.DARK) ContextCompat.getColor(
                    mContext,
                    R.color.custom_bootom_nav_bar_background_light_mode
                ) else ContextCompat.getColor(
                    mContext,
                    R.color.custom_bootom_nav_bar_background_dark_mode
                )
            supportActionBar!!.setBackgroundDrawable(ColorDrawable(colorActionBar))

            // Build our icon's drawable
            val upArrow = ContextCompat.getDrawable(mContext, R.drawable.ic_arrow_back)

            // Tint title and back arrow to match the color mode
            val backTitle = supportActionBar!!.title
            val spanString: Spannable = SpannableString(backTitle)
            // Light mode tints the title and arrow with the default color scheme color, and dark
            // mode with white. SRC_ATOP recolors only the arrow's opaque pixels.
            if (SlitteApp.isChaynsApp && !SlitteApp.isDarkModeOn(mContext) && colorMode != ColorManager.MODE.DARK) {
                spanString.setSpan(
                    ForegroundColorSpan(SlitteApp.defaultColorSchemeColor), 0, spanString.length,
                    Spannable.SPAN_INCLUSIVE_INCLUSIVE
                )
                upArrow!!.colorFilter = BlendModeColorFilterCompat.createBlendModeColorFilterCompat(
                    SlitteApp.defaultColorSchemeColor,
                    BlendModeCompat.SRC_ATOP
                )
            } else if (SlitteApp.isChaynsApp && (SlitteApp.isDarkModeOn(mContext) || colorMode == ColorManager.MODE.DARK)) {
                spanString.setSpan(
                    ForegroundColorSpan(Color.WHITE),
                    0,
                    spanString.length,
                    Spannable.SPAN_INCLUSIVE_INCLUSIVE
                )
                upArrow!!.colorFilter = BlendModeColorFilterCompat.createBlendModeColorFilterCompat(
                    Color.WHITE,
                    BlendModeCompat.SRC_ATOP
                )
            } else {
                spanString.setSpan(
                    ForegroundColorSpan(ColorManager.getINSTANCE().menuActiveIcon),
                    0,
                    spanString.length,
                    Spannable.SPAN_INCLUSIVE_INCLUSIVE
                )
                upArrow!!.colorFilter = BlendModeColorFilterCompat.createBlendModeColorFilterCompat(
                    ColorManager.getINSTANCE().menuActiveIcon,
                    BlendModeCompat.SRC_ATOP
                )
            }
            // The size and typeface spans cover the whole title in every branch; passing true
            // makes 28 a dip value.
            spanString.setSpan(
                AbsoluteSizeSpan(28, true),
                0,
                spanString.length,
                Spannable.SPAN_INCLUSIVE_INCLUSIVE
            )
            val typefaceSpan = TypefaceSpan("sans-serif")
            spanString.setSpan(
                typefaceSpan,
                0,
                spanString.length,
                Spannable.SPAN_INCLUSIVE_INCLUSIVE
            )
            supportActionBar!!.setHomeAsUpIndicator(upArrow)
            supportActionBar!!.title = spanString
        }
    }

    /**
     * In a chayns app the status bar color follows the same light/dark rule as the action bar;
     * otherwise it uses the toolbar color.
     */
    fun setStatusBarColor() {
        var isDarkModeAvailable = false
        val isChaynsApp = SlitteApp.isChaynsApp
        val container = SlitteActivity.instance?.navigationManager?.openChaynsLocationFragment
        var colorMode: ColorManager.MODE? = null
        if (container != null) {
            colorMode = container.colorMode
        }
        val statusBarColor: Int
        if (isChaynsApp) {
            if (SlitteApp.isDarkModeOn(this) || colorMode == ColorManager.MODE.DARK) {
                statusBarColor = ContextCompat.getColor(this, R.color.custom_bootom_nav_bar_background_dark_mode)
            } else {
                statusBarColor = ContextCompat.getColor(this, R.color.custom_bootom_nav_bar_background_light_mode)
            }
        } else {
            statusBarColor = ColorManager.getINSTANCE().toolbar
        }
        // The color is applied on every API level, but the text color step below is skipped under
        // API 23.
        SlitteApp.setStatusBarColor(this, statusBarColor)
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return
        // The flag becomes true for system dark mode or a DARK fragment in a chayns app, and for
        // ColorManager mode DARK otherwise. It tells setStatusBarTextColor which variant to use.
        if (isChaynsApp) {
            if (SlitteApp.isDarkModeOn(this)) {
                isDarkModeAvailable = true
            } else if (colorMode == ColorManager.MODE.DARK) {
                isDarkModeAvailable = true
            }
            SlitteApp.setStatusBarTextColor(this, isDarkModeAvailable)
        } else {
            if (ColorManager.getINSTANCE().mode == ColorManager.MODE.DARK) isDarkModeAvailable = true
            SlitteApp.setStatusBarTextColor(this, isDarkModeAvailable)
        }
    }

    /**
     * System dark mode forces dark. Otherwise the open location fragment's colorMode decides, and
     * the result defaults to light when there is no fragment.
     */
    open fun setNavigationBarColor() {
        var isDarkMode = false
        if (!SlitteApp.isDarkModeOn(this)) {
            val container =
                SlitteActivity.instance?.navigationManager?.openChaynsLocationFragment
            var colorMode: ColorManager.MODE? = null
            if (container != null) {
                colorMode = container.colorMode
            }
            if (colorMode == ColorManager.MODE.DARK) isDarkMode = true
            SlitteApp.setNavigationBarColor(this, isDarkMode)
        } else {
            SlitteApp.setNavigationBarColor(this, true)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Every result is offered to the Facebook CallbackManager, so its flows complete in any
        // subclass that keeps this super call.
        callbackManager.onActivityResult(requestCode, resultCode, data)
        // Request code 16 in a chayns app runs the pending native bluetooth-enable callback,
        // whatever the result code.
        if (SlitteApp.isChaynsApp && requestCode == 16) {
            BluetoothManager.getInstance().executeNativeBluetoothEnableCallback()
        }
    }

    override fun onResume() {
        super.onResume()
        // CustomToast is resumed, paused and destroyed together with this activity.
        CustomToast.resumeToast(this)
    }

    override fun onPause() {
        super.onPause()
        CustomToast.pauseToast(this)
    }

    override fun onDestroy() {
        // Toast cleanup runs before super.onDestroy, while the activity is still intact.
        CustomToast.destroyToast(this)
        super.onDestroy()
    }
    //endregion

    //region Callback
    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Permission results are also passed to PermissionManager after the framework has handled
        // them.
        PermissionManager.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }
    //endregion

    //region Companion
    companion object {
        /**
         * The full class name is used, so logs from subclasses still carry the BaseActivity tag.
         */
        private val TAG = BaseActivity::class.java.name
    }
    //endregion
}
