/*
 * Serves as the entry screen: it offers the driver screen or the admin page in a browser and hosts
 * the dispatch shortcuts through Dispatch.bind and Dispatch.onResume. Notices are fetched on a
 * background thread in onCreate, and again from onResume once more than a minute has passed, and
 * results reach the views through runOnUiThread. The server address comes from the server_url
 * preference, which a long press on the title lets the user edit. Each request reads the address
 * fresh, so a saved change applies from the next call onward.
 */
package com.zalnevan.driver

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import org.json.JSONObject

/** 앱 첫 화면 — 기사 또는 관리자(관리 페이지를 브라우저로 열기)를 고른다.
 *  서버 주소는 제목을 길게 눌러 편집할 수 있다. */
class LandingActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_landing)

        findViewById<View>(R.id.driverBox).setOnClickListener {
            startActivity(Intent(this, MainActivity::class.java))
        }
        findViewById<View>(R.id.adminBox).setOnClickListener { openAdmin() }
        Dispatch.bind(this)
        Net.refreshConfig(this)
        // 서버 주소 편집은 제목을 길게 눌러야 뜨는 설정으로 둔다
        findViewById<View>(R.id.landingTitle).setOnLongClickListener { editServerUrl(); true }
        loadNotices()
    }

    override fun onResume() {
        super.onResume()
        Dispatch.onResume(this)
        // 공지는 마지막으로 받은 지 1분이 지났을 때만 다시 받는다
        if (System.currentTimeMillis() - noticesLoadedAt > 60_000) {
            // Stamped before the load starts, so the minute counts from the request and not from a
            // success.
            noticesLoadedAt = System.currentTimeMillis()
            loadNotices()
        }
    }

    /**
     * Initialised at construction because onCreate already loads notices, so the onResume that
     * follows shortly after does not fetch a second time.
     */
    private var noticesLoadedAt = System.currentTimeMillis()

    /** 서버의 공지를 받아 최신 글을 보여준다(호출이 실패하면 공지 영역은 그대로 둔다). */
    private fun loadNotices() {
        Thread {
            try {
                val conn = Net.open(this, serverUrl() + "/api/notices")
                conn.connectTimeout = 8000; conn.readTimeout = 8000
                val body = conn.inputStream.bufferedReader().use { it.readText() }
                conn.disconnect()
                // getJSONArray throws when notices is missing or not an array; the catch then
                // leaves the panel unchanged.
                val arr = JSONObject(body).getJSONArray("notices")
                // 최신 3건(date 내림차순 정렬 후 앞 3개)을 보여준다.
                val items = (0 until arr.length()).map { arr.getJSONObject(it) }
                    .sortedByDescending { it.optString("date") }.take(3)
                // An empty list leaves the panel in its previous state, so a box shown earlier
                // stays visible.
                if (items.isEmpty()) return@Thread
                // Each entry becomes its date, two spaces and its text, and a blank line separates
                // the entries.
                val text = items.joinToString("\n\n") { "${it.optString("date")}  ${it.optString("text")}" }
                runOnUiThread {
                    findViewById<TextView>(R.id.noticeText).text = text
                    findViewById<View>(R.id.noticeBox).visibility = View.VISIBLE
                }
            } catch (_: Exception) { /* 실패 → 공지 영역 그대로 */ }
        }.start()
    }

    /**
     * Performs the same lookup as in Dispatch, so both screens use the one stored address.
     */
    private fun serverUrl() = (AlarmScheduler.prefs(this).getString("server_url", "https://dispatch-server.example") ?: "").trim().trimEnd(*charArrayOf())

    private fun openAdmin() {
        try {
            // Appends the admin query to the server root and hands the URL to whatever app handles
            // the view intent.
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(serverUrl() + "/?admin=1")))
        } catch (e: Exception) {
            Toast.makeText(this, "브라우저를 열 수 없습니다", Toast.LENGTH_LONG).show()
        }
    }

    private fun editServerUrl() {
        val input = EditText(this).apply { setText(serverUrl()); setSingleLine() }
        AlertDialog.Builder(this)
            .setTitle("")
            .setView(input)
            .setPositiveButton("") { _, _ ->
                val v = input.text.toString().trim().trimEnd(*charArrayOf())
                // Only the prefix is checked; a rejected value shows a toast, and the stored
                // address stays as it was.
                if (v.startsWith("http")) {
                    AlarmScheduler.prefs(this).edit().putString("server_url", v).apply()
                    Toast.makeText(this, "저장했습니다", Toast.LENGTH_SHORT).show()
                } else {
                    Toast.makeText(this, "http:// 또는 https:// 로 시작해야 합니다", Toast.LENGTH_LONG).show()
                }
            }
            .setNegativeButton("", null)
            .show()
    }
}
