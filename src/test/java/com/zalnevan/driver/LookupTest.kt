package com.zalnevan.driver

import android.view.View
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.TextView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class LookupTest {
    private val server = TestServer()

    @Before
    fun setUp() {
        AlarmScheduler.prefs(RuntimeEnvironment.getApplication()).edit().putString("server_url", server.url).commit()
        server.answers["/api/routes"] = """{"routes": ["11"]}"""
        server.answers["/api/day-types"] = """{"day_types": ["평일", "토요일"], "today": "토요일"}"""
        server.answers["/api/runs?route=11&day_type=토요일"] = """{"runs": [
            {"run": "1", "trips": [{"time": "07:00", "is_destination": false}, {"time": "08:10", "is_destination": true}]},
            {"run": "2", "trips": [{"time": "09:00", "is_destination": false}]}]}"""
        server.answers["/api/runs?route=11&day_type=평일"] = """{"runs": []}"""
    }

    @After
    fun tearDown() = server.close()

    private fun texts(layout: LinearLayout): List<String> = (0 until layout.childCount).map { layout.getChildAt(it) }
        .map { if (it is LinearLayout) texts(it).joinToString(" ") else (it as TextView).text.toString() }

    private fun launch(): MainActivity {
        val act = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        waitUntil { act.findViewById<LinearLayout>(R.id.lookupTable).childCount > 0 }
        return act
    }

    @Test
    fun todaysDayTypeShowsOneRowPerRun() {
        val act = launch()
        assertEquals(listOf("1", "2"), texts(act.findViewById(R.id.lookupTableFrozen)))
        assertEquals(listOf("07:00 08:10*", "09:00"), texts(act.findViewById(R.id.lookupTable)))
        assertEquals(View.GONE, act.findViewById<View>(R.id.lookupEmpty).visibility)
    }

    @Test
    fun changedDayTypeWithNoRunsShowsEmpty() {
        val act = launch()
        act.findViewById<Spinner>(R.id.lookupDayTypeSpinner).setSelection(0)
        waitUntil { act.findViewById<View>(R.id.lookupEmpty).visibility == View.VISIBLE }
        assertEquals(View.GONE, act.findViewById<View>(R.id.lookupTableScroll).visibility)
        assertEquals(0, act.findViewById<LinearLayout>(R.id.lookupTable).childCount)
    }
}
