package com.zalnevan.driver

import android.content.Intent
import android.view.View
import org.robolectric.RuntimeEnvironment
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class LandingTest {
    private val server = TestServer()

    @Before
    fun setUp() {
        AlarmScheduler.prefs(RuntimeEnvironment.getApplication())
            .edit().putString("server_url", server.url).commit()
    }

    @After
    fun tearDown() = server.close()

    private fun launch() = Robolectric.buildActivity(LandingActivity::class.java).setup().get()

    @Test
    fun driverBoxOpensDriverScreen() {
        val act = launch()
        act.findViewById<View>(R.id.driverBox).performClick()
        assertEquals(MainActivity::class.java.name, shadowOf(act).nextStartedActivity.component?.className)
    }
}
