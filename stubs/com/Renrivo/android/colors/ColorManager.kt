// Stand-in for the maker's colour library (com.Renrivo.android.colors, not available): derives the app's colours from a site's base colour and colour mode.
package com.Renrivo.android.colors

import android.graphics.Color

/**
 * The colours of one colour scheme, computed from [baseColor] and [mode]. The background of a mode
 * is white (LIGHT, PURE) or [COLORS.BACKGROUND10] (DARK); tinted colours are the base colour laid
 * over that background with [calculateColor].
 */
class ColorManager(private val baseColor: Int, val mode: MODE) {

    enum class MODE { LIGHT, DARK, PURE }

    enum class COLORS(val color: Int) {
        WHITE(Color.WHITE),
        BLACK(Color.BLACK),
        /** 10 % white: the background of the dark mode. */
        BACKGROUND10(Color.rgb(0x1A, 0x1A, 0x1A))
    }

    /** Implemented by the one that knows the site's colour and mode (the application). */
    interface IColorInitialize {
        fun initializeColorManager()
    }

    private val background: Int = if (mode == MODE.DARK) COLORS.BACKGROUND10.color else COLORS.WHITE.color

    /** The base colour, lightened in the dark mode so it stands out on the dark background. */
    private val accent: Int = if (mode == MODE.DARK) calculateColor(0.7f, baseColor, COLORS.WHITE.color) else baseColor

    val tappBackground: Int = when (mode) {
        MODE.LIGHT -> calculateColor(0.07f, baseColor, background)
        MODE.DARK -> calculateColor(0.1f, baseColor, background)
        MODE.PURE -> background
    }
    val toolbar: Int = when (mode) {
        MODE.LIGHT -> baseColor
        MODE.DARK -> calculateColor(0.2f, baseColor, background)
        MODE.PURE -> background
    }
    val bodyText: Int = if (mode == MODE.DARK) COLORS.WHITE.color else Color.rgb(0x22, 0x22, 0x22)
    val title: Int = if (mode == MODE.DARK) COLORS.WHITE.color else baseColor
    val menuActiveIcon: Int = accent
    val menuInActiveIcon: Int = calculateColor(0.5f, bodyText, tappBackground)
    val menuGroupArrow: Int = calculateColor(0.6f, bodyText, tappBackground)
    val menuFooterBackground: Int = calculateColor(0.05f, bodyText, tappBackground)
    val waitcursor: Int = accent
    val progressBarBackground: Int = calculateColor(0.2f, accent, tappBackground)
    val dialogButtonBackgroundActive: Int = accent

    /** The base colour with the given opacity laid over the mode's background. */
    fun getColor(alpha: Float): Int = calculateColor(alpha, baseColor, background)

    /** Lays [color] with opacity [alpha] (0..1) over [background], channel by channel; the result is opaque. */
    fun calculateColor(alpha: Float, color: Int, background: Int): Int {
        val a = alpha.coerceIn(0f, 1f)
        fun mix(fore: Int, back: Int) = Math.round(fore * a + back * (1 - a))
        return Color.rgb(
            mix(Color.red(color), Color.red(background)),
            mix(Color.green(color), Color.green(background)),
            mix(Color.blue(color), Color.blue(background))
        )
    }

    companion object {
        private const val DEFAULT_BASE_COLOR = 0xFF1E88E5.toInt()

        private var instance: ColorManager? = null
        private var initializer: IColorInitialize? = null
        private var currentBaseColor = DEFAULT_BASE_COLOR

        /** The mode of the shared scheme; [notifyModeChanged] applies a new value. */
        var colorMode: MODE = MODE.LIGHT

        /** Keeps the initializer and lets it set up the shared scheme now. */
        @JvmStatic
        fun register(colorInitialize: IColorInitialize) {
            initializer = colorInitialize
            colorInitialize.initializeColorManager()
        }

        /** Sets the shared scheme from a base colour and mode. */
        @JvmStatic
        fun initialize(baseColor: Int, mode: MODE) {
            currentBaseColor = baseColor
            colorMode = mode
            instance = ColorManager(baseColor, mode)
        }

        /** Recomputes the shared scheme for the current [colorMode]. */
        @JvmStatic
        fun notifyModeChanged() {
            instance = ColorManager(currentBaseColor, colorMode)
        }

        /**
         * The shared scheme. Before [initialize] it asks the registered initializer, and without one
         * it uses a default blue in the light mode.
         */
        @JvmStatic
        fun getINSTANCE(): ColorManager {
            if (instance == null) {
                initializer?.initializeColorManager()
            }
            return instance ?: ColorManager(currentBaseColor, colorMode).also { instance = it }
        }
    }
}
