/*
 * Opens or brings back the location fragment for slitteActivity from bundle. The path depends on
 * whether the site view exists, whether the location is sticky, and whether the existing fragment
 * and web view can be reused. Each path ends with the bottom navigation container and QR scanner
 * layout fully opaque. Delayed steps use Handler posts, so this must run on a thread with a
 * Looper.
 */
package com.Renrivo.android.slitte

import android.os.Bundle
import android.os.Handler
import android.text.TextUtils
import android.view.View
import com.Renrivo.android.slitte.fragments.NewURLFragment
import com.renrivo.utilities.logger.Log
import org.json.JSONObject

internal class LocationFragmentRunnable(val slitteActivity: SlitteActivity, private val stickyLocation: Boolean, val bundle: Bundle) : Runnable {

    override fun run() {
        // If the site view is not yet created or the location is sticky, the else branch opens a
        // fresh location and loads its URL; otherwise the existing fragment may be reused.
        if (slitteActivity.isChaynsSiteViewCreated && !stickyLocation) {
            val davidTappId = slitteActivity.resources.getInteger(R.integer.david3_tappid)
            val locationChaynsFragment = slitteActivity.navigationManager?.chaynsLocationFragment
            // A missing manager or fragment, or a fragment on a tapp other than the david3 tapp
            // id, enters the reuse branch; a fragment already on that tapp is reopened in the else
            // branch.
            if (slitteActivity.navigationManager == null || locationChaynsFragment == null || locationChaynsFragment.fragmentTappId != davidTappId) {
                // Without a web view nothing can be resumed, so the location is opened and loaded
                // from scratch.
                if (slitteActivity.navigationManager?.chaynsLocationFragment?.webView == null) {
                    slitteActivity.navigationManager?.openChaynsLocation(bundle, true)
                    slitteActivity.hideChaynsLogo()
                    slitteActivity.navigationManager?.chaynsLocationFragment?.loadLocationUrl(slitteActivity.externalUrl
                            ?: "", slitteActivity.additionParam, bundle)
                } else {
                    slitteActivity.navigationManager?.chaynsLocationFragment?.webView?.onResume()
                    slitteActivity.setChaynsWebviewSettings()
                    // A sticky location fragment leaves the activity's center icon alone;
                    // otherwise the fragment's icon is adopted when it has one.
                    if (slitteActivity.navigationManager?.chaynsLocationFragment == null || !slitteActivity.navigationManager?.chaynsLocationFragment!!.isStickyLocation) {
                        slitteActivity.centerIcon = slitteActivity.navigationManager?.chaynsLocationFragment?.centerIcon ?: slitteActivity.centerIcon
                    }
                    if (slitteActivity.differentLocation) {
                        // For a different location, the chayns app blanks the old page, clears the
                        // custom domain and shows the new location one second later through
                        // ShowLocationRunnable. Other apps open externalUrl in a custom tab
                        // instead.
                        if (SlitteApp.isChaynsApp) {
                            slitteActivity.getChaynsViewIcon(slitteActivity.currentSiteId)
                            slitteActivity.onLocationAnimationInEnd()
                            slitteActivity.navigationManager?.chaynsLocationFragment?.webView?.loadUrl("about:blank")
                            bundle.putString("BUNDLE_CUSTOM_DOMAIN", "")
                            Handler().postDelayed(ShowLocationRunnable(this@LocationFragmentRunnable), 1000)
                            slitteActivity.centerIcon?.visibility = View.VISIBLE

                        } else {
                            SlitteApp.openCustomTabIntent(slitteActivity, true, slitteActivity.externalUrl)
                        }
                    } else {
                        slitteActivity.centerIcon?.visibility = View.GONE
                        // With a TAPP_ID, the loaded page is kept and only switched to that tapp
                        // by script; without one, the location URL is reloaded with a cleared
                        // custom domain.
                        val tappId = bundle.getString("TAPP_ID")
                        if (!TextUtils.isEmpty(tappId)) {
                            try {
                                // Example: TAPP_ID "42" and additionParam text abc give
                                // window.chayns.selectTapp({"id":42}, "abc"). A non-numeric id
                                // makes toLong throw, which is logged, and no script runs.
                                val inject = String.format("window.chayns.selectTapp({\"id\":%d}, %s)", tappId!!.toLong(), JSONObject.quote(slitteActivity.additionParam.toString()))
                                // The script is evaluated two seconds later against whatever web
                                // view the fragment holds at that time.
                                Handler().postDelayed({
                                    slitteActivity.navigationManager?.chaynsLocationFragment?.webView?.evaluateJavascript(inject, null)
                                }, 2000)
                            } catch (e: Exception) {
                                Log.e(SlitteActivity.TAG, e, "handleLocationFragment: String.format")
                            }
                        } else {
                            bundle.putString("BUNDLE_CUSTOM_DOMAIN", "")
                            slitteActivity.navigationManager?.chaynsLocationFragment?.loadLocationUrl(slitteActivity.externalUrl
                                    ?: "", slitteActivity.additionParam, bundle)
                        }
                        slitteActivity.onLocationAnimationInEnd()
                    }
                    slitteActivity.navigationManager?.showHideChaynsLocationFragment(SlitteActivity.firstTappId, true)
                }
            } else {
                slitteActivity.navigationManager?.openChaynsLocation(bundle, true)
                slitteActivity.hideChaynsLogo()
                slitteActivity.navigationManager?.chaynsLocationFragment?.loadLocationUrl(slitteActivity.externalUrl
                        ?: "", slitteActivity.additionParam, bundle)
            }
        } else {
            // Before switching, a current NewURLFragment is told its tapp is left, and the first
            // tapp is recorded as last selected.
            val currentFragment = slitteActivity.navigationManager?.currentFragment
            val fragment = if (currentFragment is NewURLFragment) currentFragment else null
            fragment?.webView?.chaynsWebView?.tappVisibilityChanged("onLeave")
            slitteActivity.navigationManager?.setLastSelectedTappId(SlitteActivity.firstTappId)
            slitteActivity.navigationManager?.openChaynsLocation(bundle, true)
            slitteActivity.hideChaynsLogo()
            slitteActivity.navigationManager?.chaynsLocationFragment?.loadLocationUrl(slitteActivity.externalUrl
                    ?: "", slitteActivity.additionParam, bundle)
            if (slitteActivity.navigationManager?.chaynsLocationFragment == null || !slitteActivity.navigationManager?.chaynsLocationFragment!!.isStickyLocation) {
                slitteActivity.centerIcon = slitteActivity.navigationManager?.chaynsLocationFragment?.centerIcon ?: slitteActivity.centerIcon
            }
        }
        slitteActivity.rlBottomNavigationViewContainer?.alpha = 1f
        slitteActivity.slidingQRScannerLayout?.alpha = 1f
    }


}
