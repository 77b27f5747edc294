package com.zalnevan.driver

import android.app.AlarmManager
import android.content.Context
import android.content.Intent
import android.provider.Settings
import android.view.View
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.TextView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlarmManager
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    private val prefs = AlarmScheduler.prefs(app)
    private val alarms get() = shadowOf(app.getSystemService(Context.ALARM_SERVICE) as AlarmManager).scheduledAlarms
    private val server = TestServer()
    private val trips = listOf(AlarmScheduler.Trip("00:00", false), AlarmScheduler.Trip("23:59", true))

    @Before
    fun setUp() {
        ShadowAlarmManager.setCanScheduleExactAlarms(true)
        prefs.edit().putString("server_url", server.url).commit()
        server.answers["/api/routes"] = """{"routes": ["11", "23"]}"""
        server.answers["/api/runs?route=11"] = """{"runs": [
            {"run": "1", "trips": [{"time": "00:00", "is_destination": false}, {"time": "23:59", "is_destination": true}]},
            {"run": "2", "trips": []}]}"""
        server.answers["/api/runs?route=23"] = """{"runs": [{"run": "7", "trips": []}]}"""
        server.answers["/api/app/alarm_event"] = "{}"
    }

    @After
    fun tearDown() = server.close()

    private fun launch() = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    private fun items(s: Spinner) = (0 until (s.adapter?.count ?: 0)).map { s.adapter.getItem(it) }

    private fun text(act: MainActivity, id: Int) = act.findViewById<TextView>(id).text.toString()

    /** Launches the driver screen and waits for route 11's runs. */
    private fun launchWithRuns(): MainActivity {
        val act = launch()
        waitUntil { items(act.findViewById(R.id.runSpinner)) == listOf("1", "2") }
        return act
    }

    @Test
    fun routesFillSpinnerAndChosenRouteLoadsItsRuns() {
        val act = launchWithRuns()
        val routes = act.findViewById<Spinner>(R.id.routeSpinner)
        assertEquals(listOf("11", "23"), items(routes))
        routes.setSelection(1)
        waitUntil { items(act.findViewById(R.id.runSpinner)) == listOf("7") }
    }

    @Test
    fun startSetsAlarmsWithChosenLeadAndDestination() {
        val act = launchWithRuns()
        act.findViewById<View>(R.id.lead5Button).performClick()
        act.findViewById<View>(R.id.destYesButton).performClick()
        fun bg(id: Int) = shadowOf(act.findViewById<View>(id).background).createdFromResId
        assertEquals(listOf(R.drawable.bg_toggle_off, R.drawable.bg_toggle_on, R.drawable.bg_toggle_off),
            listOf(R.id.lead3Button, R.id.lead5Button, R.id.lead10Button).map(::bg))
        assertEquals(listOf(R.drawable.bg_toggle_on, R.drawable.bg_toggle_off),
            listOf(R.id.destYesButton, R.id.destNoButton).map(::bg))
        act.findViewById<View>(R.id.startButton).performClick()
        assertEquals("알람 1개를 맞췄습니다", ShadowToast.getTextOfLatestToast())
        assertEquals(1, alarms.size)
        assertEquals(AlarmScheduler.Status("11", "1", 5, true, 1, "23:59"), AlarmScheduler.status(app))
        waitUntil { server.events() == listOf("started") }
    }

    @Test
    fun destinationTripsAreLeftOutWithNo() {
        val act = launchWithRuns()
        act.findViewById<View>(R.id.destNoButton).performClick()
        act.findViewById<View>(R.id.startButton).performClick()
        assertEquals("알람 0개를 맞췄습니다", ShadowToast.getTextOfLatestToast())
        assertEquals(listOf(AlarmScheduler.TripRow("00:00", false, AlarmScheduler.TripState.PASSED)),
            AlarmScheduler.tripRows(app))
    }

    @Test
    fun statusAndTripRowsShowTodaysSchedule() {
        val act = launch()
        assertEquals("오늘 설정된 알람이 없습니다", text(act, R.id.statusText))
        assertEquals(View.GONE, act.findViewById<View>(R.id.tripsCard).visibility)
        AlarmScheduler.scheduleAndSave(app, "11", "1", 3, true, trips + AlarmScheduler.Trip("23:58", false))
        AlarmScheduler.markFired(app, "23:58", false)
        val resumed = launch()
        assertEquals("11번 1회차 · 3분 전 · 남은 알람 2개 · 다음 23:59", text(resumed, R.id.statusText))
        assertEquals(View.VISIBLE, resumed.findViewById<View>(R.id.tripsCard).visibility)
        val rows = resumed.findViewById<LinearLayout>(R.id.tripsList)
        assertEquals(listOf("00:00  지남", "23:59 종점 출발  대기", "23:58  울림"),
            (0 until rows.childCount).map { (rows.getChildAt(it) as TextView).text.toString() })
    }

    @Test
    fun stopCancelsAlarms() {
        AlarmScheduler.scheduleAndSave(app, "11", "1", 3, true, trips)
        val act = launch()
        act.findViewById<View>(R.id.stopButton).performClick()
        assertEquals(0, alarms.size)
        assertEquals("오늘 설정된 알람이 없습니다", text(act, R.id.statusText))
        waitUntil { server.events() == listOf("started", "stopped") }
    }

    @Test
    fun missingExactAlarmPermissionShowsBannerAndBlocksStart() {
        ShadowAlarmManager.setCanScheduleExactAlarms(false)
        val act = launchWithRuns()
        val banner = act.findViewById<TextView>(R.id.permBanner)
        assertEquals(View.VISIBLE, banner.visibility)
        assertTrue(banner.text.startsWith("정확한 알람 권한"))
        banner.performClick()
        val settings = shadowOf(act).nextStartedActivity
        assertEquals(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM, settings.action)
        assertEquals("package:com.zalnevan.driver", settings.dataString)
        act.findViewById<View>(R.id.startButton).performClick()
        assertEquals("정확한 알람 권한이 꺼져 있습니다", ShadowToast.getTextOfLatestToast())
        assertEquals(0, alarms.size)
        assertFalse(AlarmScheduler.activeToday(app))
    }

    @Test
    fun startCleansUpLegacySchedule() {
        prefs.edit().putString("sched_times", "07:00").putString("sched_route", "11").putString("sched_run", "1").commit()
        launch()
        assertNull(prefs.getString("sched_times", null))
        assertNull(prefs.getString("sched_route", null))
    }

    @Test
    fun firedAlarmMarksTripAndOpensAlarmScreen() {
        AlarmScheduler.scheduleAndSave(app, "11", "1", 3, true, trips)
        alarms.single().operation!!.send()
        shadowOf(app.mainLooper).idle()
        assertEquals(AlarmScheduler.TripState.FIRED, AlarmScheduler.tripRows(app)[1].state)
        waitUntil { server.events() == listOf("started", "fired") }
        val shown = shadowOf(app).nextStartedActivity
        assertEquals(AlarmActivity::class.java.name, shown.component?.className)
        val alarm = Robolectric.buildActivity(AlarmActivity::class.java, shown).setup().get()
        assertEquals("11번 1회차", alarm.findViewById<TextView>(R.id.alarmTitle).text.toString())
        assertEquals("23:59 (종점) 출발\n3분 전입니다", alarm.findViewById<TextView>(R.id.alarmText).text.toString())
        alarm.findViewById<View>(android.R.id.content).performClick()
        assertTrue(alarm.isFinishing)
    }

    @Test
    fun bootRestoresOnlyTodaysSchedule() {
        AlarmScheduler.scheduleAndSave(app, "11", "1", 3, true, trips)
        fun reboot() {
            val am = app.getSystemService(Context.ALARM_SERVICE) as AlarmManager
            alarms.forEach { am.cancel(it.operation) }
            app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
            shadowOf(app.mainLooper).idle()
        }
        reboot()
        assertEquals(1, alarms.size)
        prefs.edit().putString("sched_date", "2020-01-01").commit()
        reboot()
        assertEquals(0, alarms.size)
    }
}
