/*
 * Looks the tab up off the main thread, main tapps first and sub tapps second, and stores the
 * event's URL parameters for it. onPostExecute does the selection on the main thread. The activity
 * is held weakly, so a task ending after the activity is gone or finishing does nothing.
 */
package com.Renrivo.android.slitte.task

import android.os.AsyncTask
import com.Renrivo.android.slitte.SlitteActivity
import com.Renrivo.android.slitte.SlitteApp
import com.Renrivo.android.slitte.data.model.Tab
import com.Renrivo.android.slitte.events.OnSelectTapEvent
import com.Renrivo.android.slitte.fragments.NewURLFragment
import com.Renrivo.android.slitte.manager.SubTappManager
import com.Renrivo.android.slitte.manager.TabManager
import java.lang.ref.WeakReference

/**
 * The last step of selecting a tapp (SlitteActivity.onSelectTabEvent): finds the tab (or sub tapp),
 * keeps the event's URL parameters for it, makes it the current tapp (in the tab history, for the back key)
 * and shows its fragment.
 */
class SelectTappTask(activity: SlitteActivity, private val event: OnSelectTapEvent) : AsyncTask<Void, Void, Tab?>() {

    private val activityRef = WeakReference(activity)

    override fun doInBackground(vararg params: Void?): Tab? {
        val tab = TabManager.getINSTANCE().getTapp(event.tappID) ?: SubTappManager.getINSTANCE().getSubTapp(event.tappID)
        if (tab != null && event.params != null) {
            SlitteApp.addTappURLParam(tab.tappID, event.params)
        }
        return tab
    }

    override fun onPostExecute(tab: Tab?) {
        val activity = activityRef.get() ?: return
        if (tab == null || activity.isFinishing) {
            return
        }
        val navigationManager = activity.navigationManager ?: return
        // reselect is taken before currentTappId is overwritten. Below, it decides whether the
        // fragment is rebuilt (forced selection) or its page is reloaded with new parameters.
        val reselect = TabManager.getINSTANCE().currentTappId == tab.tappID
        TabManager.getINSTANCE().currentTappId = tab.tappID
        navigationManager.setLastSelectedTappId(tab.tappID)
        activity.addToHistory(event)
        // A forced selection of the tapp already shown removes its fragment first, so
        // setFragmentNew builds it anew.
        if (reselect && event.forceSelection) {
            navigationManager.removeFragment(tab.tappID)
        }
        navigationManager.setFragmentNew(tab.tappID, true)
        // the page in front asked for again with URL parameters (the header image: ?tappAction=showUserQr) loads with them
        if (reselect && !event.forceSelection && event.params != null) {
            (navigationManager.getFragmentById(tab.tappID) as? NewURLFragment)?.webView?.checkReload()
        }
    }
}
