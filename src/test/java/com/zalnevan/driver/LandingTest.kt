package com.zalnevan.driver

import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.net.Uri
import android.view.View
import android.widget.EditText
import android.widget.TextView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class LandingTest {
    private val app = RuntimeEnvironment.getApplication()
    private val prefs = AlarmScheduler.prefs(app)
    private val server = TestServer()
    private val todayLink = "https://community.example/board/today"

    @Before
    fun setUp() {
        prefs.edit().putString("server_url", server.url).commit()
        server.answers["/api/dispatch-links"] = """{"today": {"url": "$todayLink"}}"""
        server.answers["/api/app-config"] = """{"dispatch_url": "http://plain.example/cafe"}"""
    }

    @After
    fun tearDown() = server.close()

    private fun launch() = Robolectric.buildActivity(LandingActivity::class.java).setup().get()

    /** Clicks a view and returns the URL it opened and the app it was handed to. */
    private fun opened(act: LandingActivity, id: Int): Pair<String, String?> {
        act.findViewById<View>(id).performClick()
        var started: Intent? = null
        waitUntil { started = shadowOf(act).nextStartedActivity; started != null }
        return started!!.dataString!! to started!!.`package`
    }

    @Test
    fun driverBoxOpensDriverScreen() {
        val act = launch()
        act.findViewById<View>(R.id.driverBox).performClick()
        assertEquals(MainActivity::class.java.name, shadowOf(act).nextStartedActivity.component?.className)
    }

    @Test
    fun adminBoxOpensAdminPageInBrowser() {
        val act = launch()
        assertEquals(server.url + "/?admin=1" to null, opened(act, R.id.adminBox))
    }

    @Test
    fun longPressOnTitleEditsServerUrl() {
        val act = launch()
        fun enter(url: String) {
            act.findViewById<View>(R.id.landingTitle).performLongClick()
            val dialog = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
            (shadowOf(dialog).view as EditText).setText(url)
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
            shadowOf(act.mainLooper).idle()
        }
        enter("ftp://other.example")
        assertEquals("http:// 또는 https:// 로 시작해야 합니다", ShadowToast.getTextOfLatestToast())
        assertEquals(server.url, prefs.getString("server_url", null))
        enter("https://other.example")
        assertEquals("https://other.example", prefs.getString("server_url", null))
    }

    @Test
    fun newestThreeNoticesShow() {
        server.answers["/api/notices"] = """{"notices": [
            {"date": "2026-01-02", "text": "둘"}, {"date": "2026-01-01", "text": "하나"},
            {"date": "2026-01-04", "text": "넷"}, {"date": "2026-01-03", "text": "셋"}]}"""
        val act = launch()
        waitUntil { act.findViewById<View>(R.id.noticeBox).visibility == View.VISIBLE }
        assertEquals("2026-01-04  넷\n\n2026-01-03  셋\n\n2026-01-02  둘",
            act.findViewById<TextView>(R.id.noticeText).text.toString())
    }

    @Test
    fun dispatchRowOpensLinksInNaverAppOrBrowser() {
        val act = launch()
        val naver = "com.nhn.android.search"
        assertEquals(todayLink to naver, opened(act, R.id.dispatchToday))
        // 내일 링크가 없으면 카페(기본 주소)를 연다
        val cafe = "https://community.example/board"
        assertEquals(cafe to naver, opened(act, R.id.dispatchTomorrow))
        assertEquals(cafe to naver, opened(act, R.id.dispatchCafe))
        // 네이버 앱이 없으면 브라우저로 연다
        shadowOf(app).checkActivities(true)
        shadowOf(app.packageManager).addResolveInfoForIntent(
            Intent(Intent.ACTION_VIEW, Uri.parse(todayLink)),
            ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "browser"; name = "Browser" } })
        assertEquals(todayLink to null, opened(act, R.id.dispatchToday))
        // 길게 누르면 브라우저 전용으로 바뀐다
        shadowOf(app).checkActivities(false)
        act.findViewById<View>(R.id.dispatchCafe).performLongClick()
        assertEquals(todayLink to null, opened(act, R.id.dispatchToday))
    }

    @Test
    fun httpsDispatchUrlFromConfigOpensFromCafeButton() {
        server.answers["/api/app-config"] = """{"dispatch_url": "https://cafe.example/dispatch"}"""
        val act = launch()
        waitUntil { prefs.getString("dispatch_url", null) != null }
        assertEquals("https://cafe.example/dispatch", opened(act, R.id.dispatchCafe).first)
    }

    @Test
    fun requestsCarryUserAgentAndOneDeviceIdAcrossLaunches() {
        launch()
        launch()
        waitUntil { server.requests.count { it.path == "/api/notices" } == 2 }
        val ids = server.requests.map { it.headers.getFirst("X-Device-Id") }.toSet()
        assertEquals(1, ids.size)
        assertEquals(36, ids.single().length)
        assertEquals(setOf("ZalneVanApp/1.0 (1) Android 15"), server.requests.map { it.headers.getFirst("User-Agent") }.toSet())
        assertNull(prefs.getString("dispatch_url", null))
    }
}
