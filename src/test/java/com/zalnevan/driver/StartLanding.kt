package com.zalnevan.driver

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The README's start (not a test): runs the landing screen against -Dserver and prints what it shows. */
@RunWith(RobolectricTestRunner::class)
class StartLanding {
    private fun texts(v: View): List<String> = when {
        !v.isShown -> emptyList()
        v is ViewGroup -> (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
        v is TextView -> listOf(v.text.toString())
        else -> emptyList()
    }

    @Test
    fun start() {
        val server = System.getProperty("server", "http://127.0.0.1:8765")
        AlarmScheduler.prefs(RuntimeEnvironment.getApplication()).edit().putString("server_url", server).commit()
        val act = Robolectric.buildActivity(LandingActivity::class.java).setup().get()
        // 공지가 뜰 때까지(최대 5초) 기다린 뒤 화면의 글을 출력한다
        runCatching { waitUntil { act.findViewById<View>(R.id.noticeBox).visibility == View.VISIBLE } }
        println("== $server")
        texts(act.window.decorView).forEach(::println)
    }
}
