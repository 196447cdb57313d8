package com.Renrivo.android.slitte

import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AppStartTest {
    @Test
    fun startsMainScreen() {
        val activity = Robolectric.buildActivity(SlitteActivity::class.java).setup().get()
        assertNotNull(activity.findViewById(R.id.bottom_navigation))
    }
}
