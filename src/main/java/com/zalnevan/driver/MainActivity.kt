package com.zalnevan.driver

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import android.view.View
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import java.net.URLEncoder
import kotlin.jvm.internal.Ref
import org.json.JSONObject

/** 기사 화면 — 노선·회차를 골라 오늘 출발 알람을 맞추고, 시간표를 조회한다. */
class MainActivity : AppCompatActivity() {

    /** 알람 화면에 필요한 권한과 배너에 보일 이름 */
    enum class Perm(val label: String) { EXACT_ALARM("정확한 알람") }

    /** 시간표 한 줄: 회차 칸과 그 줄의 시각 칸들 */
    class RowHeightSync(val frozenCell: View, val rowCells: List<View>)

    var routes: List<String> = emptyList()
        private set
    private var runs: List<Pair<String, List<AlarmScheduler.Trip>>> = emptyList()
    private var lead = 3
    private var includeDest = false

    private lateinit var routeSpinner: Spinner
    private lateinit var runSpinner: Spinner
    private lateinit var lookupRouteSpinner: Spinner
    private lateinit var lookupDayTypeSpinner: Spinner
    private lateinit var leadButtons: Map<Button, Int>
    private lateinit var destButtons: Map<Button, Boolean>

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        AlarmScheduler.cleanupLegacy(this)

        routeSpinner = findViewById(R.id.routeSpinner)
        runSpinner = findViewById(R.id.runSpinner)
        lookupRouteSpinner = findViewById(R.id.lookupRouteSpinner)
        lookupDayTypeSpinner = findViewById(R.id.lookupDayTypeSpinner)
        leadButtons = mapOf(R.id.lead3Button to 3, R.id.lead5Button to 5, R.id.lead10Button to 10)
            .mapKeys { findViewById<Button>(it.key) }
        destButtons = mapOf(R.id.destYesButton to true, R.id.destNoButton to false)
            .mapKeys { findViewById<Button>(it.key) }
        for ((b, v) in leadButtons) b.setOnClickListener { lead = v; showToggles() }
        for ((b, v) in destButtons) b.setOnClickListener { includeDest = v; showToggles() }
        showToggles()

        routeSpinner.onItemSelectedListener = LoadRunsSelectionListener(this)
        findViewById<View>(R.id.startButton).setOnClickListener { start() }
        findViewById<View>(R.id.stopButton).setOnClickListener {
            AlarmScheduler.cancelSaved(this)
            Toast.makeText(this, "알람을 껐습니다", Toast.LENGTH_SHORT).show()
            showStatus()
        }
        findViewById<View>(R.id.permBanner).setOnClickListener {
            startActivity(Intent(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM, Uri.parse("package:$packageName")))
        }

        // 노선과 운행 구분을 둘 다 받아야 시간표 조회를 시작한다
        val routesReady = Ref.BooleanRef()
        val dayTypesReady = Ref.BooleanRef()
        loadRoutes(InitLookupRoutesReady(routesReady, dayTypesReady, this))
        loadDayTypes(InitLookupDayTypesReady(dayTypesReady, routesReady, this))
    }

    override fun onResume() {
        super.onResume()
        showStatus()
    }

    /** 서버에서 JSON을 받아 UI 스레드로 넘긴다(실패하면 null) */
    private fun getJson(path: String, done: (JSONObject?) -> Unit) {
        Thread {
            val o = try {
                val conn = Net.open(this, Net.serverUrl(this) + path)
                conn.connectTimeout = 8000; conn.readTimeout = 8000
                val body = conn.inputStream.bufferedReader().use { it.readText() }
                conn.disconnect()
                JSONObject(body)
            } catch (_: Exception) { null }
            runOnUiThread { if (!isDestroyed) done(o) }
        }.start()
    }

    private fun names(o: JSONObject?, key: String): List<String> {
        val arr = o?.optJSONArray(key) ?: return emptyList()
        return (0 until arr.length()).map { arr.getString(it) }
    }

    private fun fill(spinner: Spinner, items: List<String>) {
        spinner.adapter = ArrayAdapter(this, R.layout.spinner_item, items)
            .apply { setDropDownViewResource(R.layout.spinner_dropdown_item) }
    }

    private fun loadRoutes(ready: () -> Unit) = getJson("/api/routes") { o ->
        if (o == null) { toast("노선을 불러오지 못했습니다"); return@getJson }
        routes = names(o, "routes")
        fill(routeSpinner, routes)
        fill(lookupRouteSpinner, routes)
        ready()
    }

    private fun loadDayTypes(ready: () -> Unit) = getJson("/api/day-types") { o ->
        if (o == null) { toast("운행 구분을 불러오지 못했습니다"); return@getJson }
        val types = names(o, "day_types")
        fill(lookupDayTypeSpinner, types)
        lookupDayTypeSpinner.setSelection(maxOf(0, types.indexOf(o.optString("today"))))
        ready()
    }

    private fun enc(s: String) = URLEncoder.encode(s, "UTF-8")

    private fun parseRuns(o: JSONObject?): List<Pair<String, List<AlarmScheduler.Trip>>> {
        val arr = o?.optJSONArray("runs") ?: return emptyList()
        return (0 until arr.length()).map { arr.getJSONObject(it) }.map { r ->
            val ts = r.getJSONArray("trips")
            r.optString("run") to (0 until ts.length()).map { ts.getJSONObject(it) }
                .map { AlarmScheduler.Trip(it.optString("time"), it.optBoolean("is_destination")) }
        }
    }

    /** 고른 노선의 오늘 회차를 받아 회차 목록을 채운다 */
    fun loadRuns(route: String) = getJson("/api/runs?route=" + enc(route)) { o ->
        runs = parseRuns(o)
        fill(runSpinner, runs.map { it.first })
    }

    private fun showToggles() {
        for ((b, v) in leadButtons) b.setBackgroundResource(if (v == lead) R.drawable.bg_toggle_on else R.drawable.bg_toggle_off)
        for ((b, v) in destButtons) b.setBackgroundResource(if (v == includeDest) R.drawable.bg_toggle_on else R.drawable.bg_toggle_off)
    }

    private fun start() {
        val route = routeSpinner.selectedItem as? String ?: return toast("노선을 고르세요")
        val run = runs.getOrNull(runSpinner.selectedItemPosition) ?: return toast("회차를 고르세요")
        val trips = run.second.filter { includeDest || !it.isDest }
        try {
            val n = AlarmScheduler.scheduleAndSave(this, route, run.first, lead, includeDest, trips)
            toast("알람 ${n}개를 맞췄습니다")
        } catch (e: Exception) {
            toast(e.message ?: "알람을 맞추지 못했습니다")
        }
        showStatus()
    }

    private fun toast(msg: String) = Toast.makeText(this, msg, Toast.LENGTH_LONG).show()

    /** 권한 배너, 오늘 예약 상태와 회차별 상태를 다시 그린다 */
    private fun showStatus() {
        val missing = if (AlarmScheduler.canScheduleExact(this)) emptyList() else listOf(Perm.EXACT_ALARM)
        findViewById<TextView>(R.id.permBanner).apply {
            visibility = if (missing.isEmpty()) View.GONE else View.VISIBLE
            text = missing.joinToString(", ", transform = PermissionLabel) + " 권한이 꺼져 있습니다. 눌러서 켜 주세요."
        }
        val s = AlarmScheduler.status(this)
        findViewById<TextView>(R.id.statusText).text =
            if (s == null) "오늘 설정된 알람이 없습니다"
            else "${s.route}번 ${s.run}회차 · ${s.lead}분 전 · 남은 알람 ${s.remaining}개" +
                (s.nextTime?.let { " · 다음 $it" } ?: "")
        findViewById<View>(R.id.tripsCard).visibility =
            if (AlarmScheduler.activeToday(this)) View.VISIBLE else View.GONE
        val list = findViewById<LinearLayout>(R.id.tripsList)
        list.removeAllViews()
        for (r in AlarmScheduler.tripRows(this)) {
            val state = when (r.state) {
                AlarmScheduler.TripState.FIRED -> "울림"
                AlarmScheduler.TripState.PENDING -> "대기"
                AlarmScheduler.TripState.PASSED -> "지남"
            }
            list.addView(TextView(this).apply {
                text = "${r.time}${if (r.isDest) " 종점 출발" else ""}  $state"
                textSize = 18f
            })
        }
    }

    /** 고른 노선·운행 구분의 회차별 시간표를 보여준다 */
    fun runLookup() {
        val route = lookupRouteSpinner.selectedItem as? String ?: return
        val dayType = lookupDayTypeSpinner.selectedItem as? String ?: return
        getJson("/api/runs?route=${enc(route)}&day_type=${enc(dayType)}") { showLookup(parseRuns(it)) }
    }

    private fun cell(s: String) = TextView(this).apply { text = s; setPadding(16, 8, 16, 8) }

    private fun showLookup(found: List<Pair<String, List<AlarmScheduler.Trip>>>) {
        val frozen = findViewById<LinearLayout>(R.id.lookupTableFrozen)
        val table = findViewById<LinearLayout>(R.id.lookupTable)
        frozen.removeAllViews()
        table.removeAllViews()
        val shown = if (found.isEmpty()) View.GONE else View.VISIBLE
        frozen.visibility = shown
        findViewById<View>(R.id.lookupTableScroll).visibility = shown
        findViewById<View>(R.id.lookupEmpty).visibility =
            if (found.isEmpty()) View.VISIBLE else View.GONE
        val syncs = found.map { (run, trips) ->
            val runCell = cell(run).also { frozen.addView(it) }
            val row = LinearLayout(this).also { table.addView(it) }
            val cells = trips.map { cell(it.time + if (it.isDest) "*" else "") }
            cells.forEach { row.addView(it) }
            RowHeightSync(runCell, cells)
        }
        table.viewTreeObserver.addOnGlobalLayoutListener(RowHeightSyncLayoutListener(table, syncs))
    }

    companion object {
        /** 노선과 운행 구분이 모두 들어왔을 때만 조회 목록에 리스너를 달고 첫 조회를 한다 */
        fun initLookupFinishIfReady(
            routesReady: Ref.BooleanRef,
            dayTypesReady: Ref.BooleanRef,
            activity: MainActivity,
        ) {
            if (!routesReady.element || !dayTypesReady.element) return
            activity.lookupRouteSpinner.onItemSelectedListener = RunLookupSelectionListener(activity)
            activity.lookupDayTypeSpinner.onItemSelectedListener = RunLookupDayTypeSelectionListener(activity)
            activity.runLookup()
        }
    }
}
