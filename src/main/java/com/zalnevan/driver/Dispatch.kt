/*
 * Turns three buttons into shortcuts to the dispatch board links. bind attaches the click
 * handlers, and onResume relabels the date buttons and refetches when the cached links belong to
 * another day or are more than a minute old. fetch runs on a background thread and posts its
 * results to the main looper, so todayUrl, tomorrowUrl, linksDate and fetchedAt are written only
 * on the main thread. open uses the cache when it is dated today; otherwise it fetches, with a 3.2
 * second fallback to the cafe page. launch tries the Naver app first unless the dispatch_browser
 * preference is set, and then any app that can view the URL.
 */
package com.zalnevan.driver

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.widget.TextView
import android.widget.Toast
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import org.json.JSONObject

/** 배차부 바로가기 — 당일/내일 배차부 링크를 서버에서 받아 연다.
 *  기본은 네이버 앱으로 열고, 카페 버튼을 길게 누르면 인터넷(기본 브라우저)으로 여는 설정과 바뀐다. */
object Dispatch {

    /**
     * Passed to setPackage so the view intent targets only this app; if that fails, startActivity
     * throws and launch retries without a package.
     */
    private const val NAVER_APP = "com.nhn.android.search"
    private const val DEFAULT_CAFE_URL = "https://community.example/board"

    private var todayUrl: String? = null
    private var tomorrowUrl: String? = null
    /**
     * Holds the LocalDate.toString() of the day the fetch started, so a string comparison with
     * today's date tells whether the cached links are current.
     */
    private var linksDate: String? = null      // 링크가 어느 날짜 기준인지
    /**
     * Starts at 0, so the first age check in onResume always finds the cache stale.
     */
    private var fetchedAt = 0L                  // 마지막 fetch 시각(스테일 체크용)
    private val main = Handler(Looper.getMainLooper())
    private val MMDD = DateTimeFormatter.ofPattern("")
    /**
     * Makes repeated taps do nothing while a fetch-with-fallback is pending; whichever of the
     * fetch callback or the fallback runs first clears it.
     */
    private var waiting = false

    /**
     * The button index is 0 for today, 1 for tomorrow and 2 for the cafe. The long press flips
     * dispatch_browser, which launch reads later, and returns true so it counts as handled.
     */
    fun bind(act: Activity) {
        act.findViewById<TextView?>(R.id.dispatchToday)?.setOnClickListener { open(act, 0) }
        act.findViewById<TextView?>(R.id.dispatchTomorrow)?.setOnClickListener { open(act, 1) }
        act.findViewById<TextView?>(R.id.dispatchCafe)?.apply {
            setOnClickListener { open(act, 2) }
            setOnLongClickListener {
                val p = AlarmScheduler.prefs(act)
                val on = !p.getBoolean("dispatch_browser", false)
                p.edit().putBoolean("dispatch_browser", on).apply()
                Toast.makeText(act, if (on) "배차부를 인터넷으로 엽니다" else "배차부를 네이버 앱으로 엽니다", Toast.LENGTH_LONG).show()
                true
            }
        }
    }

    fun onResume(act: Activity) {
        val today = LocalDate.now()
        act.findViewById<TextView?>(R.id.dispatchToday)?.text = "" + today.format(MMDD)
        act.findViewById<TextView?>(R.id.dispatchTomorrow)?.text = "" + today.plusDays(1).format(MMDD)
        // 날짜가 바뀌었거나 1분이 지났으면 링크를 다시 받는다
        if (linksDate != today.toString() || System.currentTimeMillis() - fetchedAt > 60_000L) {
            // Passes no callback, so the refreshed links are only cached for the next tap.
            fetch(act, null)
        }
    }

    private fun fetch(act: Activity, done: (() -> Unit)?) {
        val app = act.applicationContext
        // Captured before the thread starts, so the links are stamped with the day the request
        // began, even if the reply arrives after midnight.
        val day = LocalDate.now().toString()
        Thread {
            try {
                val conn = Net.open(app, serverUrl(act) + "/api/dispatch-links")
                conn.connectTimeout = 3000; conn.readTimeout = 3000
                // A non-200 reply leaves the cache untouched but still posts done, so a pending
                // open call is released.
                if (conn.responseCode != 200) { main.post { done?.invoke() }; conn.disconnect(); return@Thread }
                val body = conn.inputStream.bufferedReader().use { it.readText() }
                val o = JSONObject(body)
                // Yields null when the key is missing, is not an object, or its url does not start
                // with https; openFound treats null as not yet posted.
                fun url(key: String): String? {
                    val x = o.optJSONObject(key) ?: return null
                    val u = x.optString("url")
                    return if (u.startsWith("https://")) u else null
                }
                // Both links are replaced even when null. For example, a reply that holds only
                // today sets tomorrowUrl to null but still stamps linksDate.
                main.post {
                    todayUrl = url("today"); tomorrowUrl = url("tomorrow")
                    linksDate = day; fetchedAt = System.currentTimeMillis()
                    done?.invoke()
                }
                conn.disconnect()
            } catch (_: Exception) {
                // Any failure, including a JSON parse error, still posts done so the waiting flag
                // gets cleared.
                main.post { done?.invoke() }
            }
        }.start()
    }

    private fun open(act: Activity, which: Int) {
        if (which == 2) { launch(act, cafeUrl(act)); return }   // 카페 버튼

        val today = LocalDate.now().toString()
        if (linksDate == today) { openFound(act, which); return } // 캐시가 오늘 것 → 즉시 오픈

        // 오늘 링크가 없으면 받아 오되, 3.2초 안에 못 받으면 카페를 연다
        if (waiting) return
        waiting = true
        Toast.makeText(act, "배차부 여는 중…", Toast.LENGTH_SHORT).show()
        // Ensures that exactly one of the fallback and the fetch callback acts; both run on the
        // main looper, so no lock is needed.
        var handled = false
        val fallback = Runnable { if (!handled) { handled = true; waiting = false; launch(act, cafeUrl(act)) } }
        // If 3200 ms pass first, the cafe opens. The later fetch result is still cached but opens
        // nothing, because handled is already true.
        main.postDelayed(fallback, 3200)
        fetch(act) {
            if (handled) return@fetch
            handled = true; waiting = false
            main.removeCallbacks(fallback)
            openFound(act, which)
        }
    }

    /** 오늘 받은 링크가 있으면 그 버튼이 가리키는 링크를 열고, 없으면 카페를 연다. */
    private fun openFound(act: Activity, which: Int) {
        // Any index other than 0 uses tomorrowUrl. The date is checked again so that links cached
        // on a previous day are not opened.
        val u = if (which == 0) todayUrl else tomorrowUrl
        if (u != null && linksDate == LocalDate.now().toString()) launch(act, u)
        else { Toast.makeText(act, (if (which == 0) "" else "") + " 배차부가 아직 올라오지 않았습니다. 카페를 엽니다.", Toast.LENGTH_LONG).show(); launch(act, cafeUrl(act)) }
    }

    private fun launch(act: Activity, url: String) {
        // The fetch callback or the fallback can arrive after the user has left, so nothing starts
        // on a closing activity.
        if (act.isFinishing || act.isDestroyed) return
        val uri = Uri.parse(url)
        // When dispatch_browser is false, the Naver app is tried first; its failure is swallowed
        // so the generic intent below still runs.
        if (!AlarmScheduler.prefs(act).getBoolean("dispatch_browser", false)) {
            try { act.startActivity(Intent(Intent.ACTION_VIEW, uri).setPackage(NAVER_APP)); return }
            catch (_: Exception) {}
        }
        try { act.startActivity(Intent(Intent.ACTION_VIEW, uri)) }
        catch (_: Exception) { Toast.makeText(act, "배차부를 열 수 없습니다. 인터넷 앱을 확인해 주세요.", Toast.LENGTH_LONG).show() }
    }

    /**
     * A stored dispatch_url takes precedence over the built-in default.
     */
    private fun cafeUrl(act: Activity) = AlarmScheduler.prefs(act).getString("dispatch_url", null) ?: DEFAULT_CAFE_URL
    /**
     * Reads the server_url preference and trims surrounding whitespace; a null from getString
     * becomes an empty string.
     */
    private fun serverUrl(act: Activity) = (AlarmScheduler.prefs(act).getString("server_url", "https://dispatch-server.example") ?: "").trim().trimEnd(*charArrayOf())
}
