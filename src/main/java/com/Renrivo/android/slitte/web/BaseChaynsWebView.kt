/*
 * A WebView that records every JavaScript object it adds to the page, by name, so other code can
 * look one up later; NewChaynsRequestHandler finds the page's calls object this way. It also holds
 * a link back to its ChaynsCallsImpl. The ChaynsCallsImpl constructor sets that link, so calls is
 * null until one has been built around the view, and sendQRScannerResult does nothing before then.
 * Subclasses override the two callback setters when they need to keep the callbacks.
 */
package com.Renrivo.android.slitte.web

import android.content.Context
import android.util.AttributeSet
import android.webkit.WebView

import com.Renrivo.android.chayns.calls.action.general.RequestGeoLocationCall
import com.Renrivo.android.chayns.calls.action.general.SetActionCallbackCall
import com.Renrivo.android.chayns.calls.data.Callback

/**
 * Base of the app's chayns web views (tapp page, site page, hidden codes page). It knows the
 * [ChaynsCallsImpl] built around it, which carries the page's callbacks, and takes the
 * callbacks of a page's tapp and action calls, which a view may keep.
 */
open class BaseChaynsWebView : WebView {

    /** The [ChaynsCallsImpl] built around this view; it sets itself here. */
    var calls: ChaynsCallsImpl? = null

    /** The JavaScript objects added to the page, by name. */
    private val javascriptInterfaces = HashMap<String, Any>()

    /**
     * Each constructor takes a nullable context only to pass it on with !!, so a null context
     * throws a NullPointerException before the WebView is built.
     */
    constructor(context: Context?) : super(context!!)

    constructor(context: Context?, attrs: AttributeSet?) : super(context!!, attrs)

    constructor(context: Context?, attrs: AttributeSet?, defStyleAttr: Int) : super(context!!, attrs, defStyleAttr)

    constructor(context: Context?, attrs: AttributeSet?, defStyleAttr: Int, defStyleRes: Int) :
            super(context!!, attrs, defStyleAttr, defStyleRes)

    @Suppress("DEPRECATION")
    constructor(context: Context?, attrs: AttributeSet?, defStyle: Int, privateBrowsing: Boolean) :
            super(context!!, attrs, defStyle, privateBrowsing)

    override fun addJavascriptInterface(obj: Any, name: String) {
        super.addJavascriptInterface(obj, name)
        // The map is written after the WebView call; adding a name twice leaves the map pointing
        // at the last object.
        javascriptInterfaces[name] = obj
    }

    override fun removeJavascriptInterface(name: String) {
        super.removeJavascriptInterface(name)
        // Removing a name that was never added leaves the map unchanged.
        javascriptInterfaces.remove(name)
    }

    /** The JavaScript object added to the page under [name], or null. */
    fun getJavascriptInterface(name: String): Any? = javascriptInterfaces[name]

    /** Keeps the callback a page registers for its tapp actions (the base view drops it). */
    open fun setTappActionCallback(callback: Callback<Map<String, Any>>) {}

    /** Keeps the callback a page registers for an app action (the base view drops it). */
    open fun setActionCallback(callback: Callback<Map<String, Any>>, actionType: SetActionCallbackCall.ActionTypes) {}

    /** Hands a scan result to the page of this view (see [IChaynsWebView.sendQRScannerResult]). */
    fun sendQRScannerResult(result: String?, location: RequestGeoLocationCall.GeoLocation?) {
        // While calls is still null, the result is dropped without any notice.
        calls?.sendQRScannerResult(result, location)
    }
}
