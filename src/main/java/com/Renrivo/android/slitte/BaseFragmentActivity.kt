/*
 * Keeps a process-wide list of weak references to live instances. A new instance uses it to finish
 * older instances of the same class that set finishOnCreate. Each instance also remembers its last
 * screen size in dp, so appSizeChanged fires only on a real size change. The activity result
 * receiver is held weakly, so this activity does not keep a fragment alive.
 */
package com.Renrivo.android.slitte

import android.content.res.Configuration
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.FrameLayout
import android.widget.ProgressBar
import java.lang.ref.WeakReference

/**
 * Base of the activities that host fragments (SlitteActivity): wait cursor, a main thread
 * handler, the activity result receiver and the hooks the app's managers call on it.
 */
open class BaseFragmentActivity : BaseActivity() {

    /**
     * Marks the object that takes the activity results of this activity (the activity itself or a
     * fragment); it is set with [setActivityResultInterface].
     */
    interface IActivityResult

    //region Variables
    /** The wait cursor's progress bar; set by the subclass from its layout. */
    var pbSlitteActivity: ProgressBar? = null

    /** The wait cursor's container; [showWaitCursor]/[hideWaitCursor] show and hide it. */
    var rlWaitCursor: View? = null

    /** Handler on the main thread, for posts from other threads. */
    var mHandler: Handler? = Handler(Looper.getMainLooper())

    /**
     * When set, this activity is finished as soon as another instance of the same activity is
     * created.
     */
    var finishOnCreate = false

    /**
     * Weak, so a receiver that has been collected yields null from getActivityResultInterface.
     */
    private var activityResultInterface: WeakReference<IActivityResult>? = null
    /**
     * The last width and height seen, in dp, compared in onConfigurationChanged.
     */
    private var lastScreenWidthDp = 0
    private var lastScreenHeightDp = 0
    //endregion

    //region LifeCycle
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Synchronized because the list lives in the companion object and is shared by all
        // instances.
        synchronized(liveActivities) {
            val iterator = liveActivities.iterator()
            while (iterator.hasNext()) {
                val other = iterator.next().get()
                // Entries of collected activities are pruned during the same walk.
                if (other == null) {
                    iterator.remove()
                } else if (other !== this && other.javaClass == javaClass && other.finishOnCreate) {
                    other.finish()
                    iterator.remove()
                }
            }
            // Added after the scan, so the new instance is never finished by its own onCreate.
            liveActivities.add(WeakReference(this))
        }
        // Sets the baseline for onConfigurationChanged, so the first comparison is made against
        // the real starting size.
        lastScreenWidthDp = resources.configuration.screenWidthDp
        lastScreenHeightDp = resources.configuration.screenHeightDp
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // Only a change of width or height in dp counts. A change that keeps 411x731 does not call
        // appSizeChanged; rotating to 731x411 does.
        if (newConfig.screenWidthDp != lastScreenWidthDp || newConfig.screenHeightDp != lastScreenHeightDp) {
            lastScreenWidthDp = newConfig.screenWidthDp
            lastScreenHeightDp = newConfig.screenHeightDp
            appSizeChanged()
        }
    }

    override fun onDestroy() {
        synchronized(liveActivities) {
            // Removes this instance and any collected entries by identity, so other live instances
            // stay listed.
            liveActivities.removeAll { it.get() == null || it.get() === this }
        }
        // Cleared so the receiver can no longer be reached through this activity.
        activityResultInterface = null
        super.onDestroy()
    }
    //endregion

    //region Methods
    fun setActivityResultInterface(activityResult: IActivityResult?) {
        // Passing null clears the receiver.
        activityResultInterface = if (activityResult != null) WeakReference(activityResult) else null
    }

    fun getActivityResultInterface(): IActivityResult? = activityResultInterface?.get()

    fun showWaitCursor() {
        // Posted to the UI thread, so it can be called from any thread.
        runOnUiThread {
            rlWaitCursor?.visibility = View.VISIBLE
            pbSlitteActivity?.visibility = View.VISIBLE
        }
    }

    fun hideWaitCursor() {
        runOnUiThread {
            // Only the container is hidden; the progress bar keeps its visibility until
            // showWaitCursor sets both again.
            rlWaitCursor?.visibility = View.GONE
        }
    }

    /** Called when the window size changed (rotation, split screen, folding). */
    open fun appSizeChanged() {}

    /** The view snackbars are shown in. */
    open fun getSnackbarContainer(): View? = findViewById(android.R.id.content)

    /** The container a page's fullscreen (HTML5) video is shown in: the window's root frame. */
    fun getHTML5VideoContainer(): FrameLayout? = window?.decorView as? FrameLayout

    open fun showActionBar() {
        supportActionBar?.show()
    }
    //endregion

    companion object {
        /**
         * Shared by all instances and subclasses; every access is inside
         * synchronized(liveActivities).
         */
        private val liveActivities = ArrayList<WeakReference<BaseFragmentActivity>>()
    }
}
