package com.zalnevan.driver

import android.app.AlarmManager
import android.content.Context
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlarmManager

@RunWith(RobolectricTestRunner::class)
class AlarmSchedulerTest {
    private val app = RuntimeEnvironment.getApplication()
    private val alarms get() = shadowOf(app.getSystemService(Context.ALARM_SERVICE) as AlarmManager).scheduledAlarms

    @Before
    fun setUp() {
        ShadowAlarmManager.setCanScheduleExactAlarms(true)
        // 알람 로그는 이 기계 안의 닫힌 포트로 보낸다
        AlarmScheduler.prefs(app).edit().putString("server_url", "http://127.0.0.1:1").commit()
    }

    @Test
    fun alarmBeforeMidnightIsYesterdayAndNotSet() {
        assertEquals(0, AlarmScheduler.scheduleAndSave(app, "11", "1", 3, false, listOf(AlarmScheduler.Trip("00:02", false))))
        assertEquals(0, alarms.size)
    }

    @Test
    fun malformedTimeRollsBackEverything() {
        val trips = listOf(AlarmScheduler.Trip("23:59", false), AlarmScheduler.Trip("xx:yy", false))
        try {
            AlarmScheduler.scheduleAndSave(app, "11", "1", 3, false, trips)
            throw AssertionError("no exception")
        } catch (_: NumberFormatException) {
        }
        assertEquals(0, alarms.size)
        assertFalse(AlarmScheduler.activeToday(app))
        assertNull(AlarmScheduler.status(app))
    }

    @Test
    fun markFiredOutsideTodaysScheduleDoesNothing() {
        AlarmScheduler.markFired(app, "23:59", false)
        AlarmScheduler.scheduleAndSave(app, "11", "1", 3, false, listOf(AlarmScheduler.Trip("23:59", false)))
        AlarmScheduler.prefs(app).edit().putString("sched_date", "2020-01-01").commit()
        AlarmScheduler.markFired(app, "23:59", false)
        assertNull(AlarmScheduler.prefs(app).getString("sched_fired", null))
    }
}
