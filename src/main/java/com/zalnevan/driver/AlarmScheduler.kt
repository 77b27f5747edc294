/*
 * Keeps one day's bus-trip alarm schedule in a private SharedPreferences file and registers it
 * with AlarmManager as alarm-clock alarms, one PendingIntent per trip. scheduleAndSave replaces
 * any earlier schedule, writes the new values, then calls scheduleFromPrefs; restoreIfToday
 * re-registers them. cancelSaved, markFired, tripRows and status all read those same stored keys.
 * The schedule counts only while its saved date equals today. Start, stop and fire events are
 * posted as JSON to a server on background threads, and their results are ignored.
 */
package com.zalnevan.driver

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.Build
import java.time.LocalDate
import java.util.Calendar
import org.json.JSONObject

object AlarmScheduler {

    /**
     * time must be "HH:mm" because alarmTime splits it on the colon.
     */
    data class Trip(val time: String, val isDest: Boolean)
    data class Status(
        val route: String,
        val run: String,
        val lead: Int,
        val includeDest: Boolean,
        val remaining: Int,
        val nextTime: String?
    )

    fun prefs(ctx: Context): SharedPreferences =
        ctx.getSharedPreferences("bus_alarm", Context.MODE_PRIVATE)

    fun today(): String = LocalDate.now().toString()

    /**
     * Example: [Trip("07:30", true), Trip("08:05", false)] becomes "07:30d,08:05o".
     */
    private fun encode(trips: List<Trip>): String =
        trips.joinToString(",") { it.time + (if (it.isDest) "d" else "o") }

    /**
     * Reverses encode: the last character gives isDest, and the rest is the time. Entries shorter
     * than 6 characters are dropped, so null or blank input gives an empty list.
     */
    private fun decode(s: String?): List<Trip> =
        s?.split(",")?.filter { it.length >= 6 }
            ?.map { Trip(it.dropLast(1), it.last() == 'd') }
            ?: emptyList()

    /**
     * Each trip gets its own request code, and cancelAlarms rebuilds the same code to find that
     * trip's PendingIntent. Distinct strings can still share a hash.
     */
    private fun reqCode(route: String, run: String, t: Trip) =
        "$route-$run-${t.time}-${if (t.isDest) "d" else "o"}".hashCode()

    private fun alarmManager(ctx: Context) =
        ctx.getSystemService(Context.ALARM_SERVICE) as AlarmManager

    /**
     * PendingIntent matching ignores extras. An Intent with no extras, the same receiver and the
     * same code therefore finds the registered one, and FLAG_UPDATE_CURRENT swaps in new extras
     * instead of adding a duplicate.
     */
    private fun pending(ctx: Context, code: Int, intent: Intent): PendingIntent =
        PendingIntent.getBroadcast(
            ctx, code, intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

    private fun reportEvent(
        ctx: Context, event: String, route: String, run: String,
        lead: Int? = null, dest: Boolean? = null, time: String? = null
    ) {
        // Runs off the caller's thread so the network call never blocks scheduling, and nothing is
        // returned to the caller.
        Thread {
            try {
                val server = (prefs(ctx).getString("server_url", "https://server.example") ?: "")
                    .trim().trimEnd('/')
                val body = JSONObject()
                body.put("event", event)
                body.put("route", route)
                body.put("run", run)
                if (lead != null) body.put("lead", lead)
                if (dest != null) body.put("include_destination", dest)
                // is_destination is sent only together with time, and it defaults to false.
                if (time != null) {
                    body.put("time", time)
                    body.put("is_destination", dest ?: false)
                }
                val conn = Net.open(ctx, "$server/api/app/alarm_event")
                conn.requestMethod = "POST"
                conn.doOutput = true
                conn.connectTimeout = 8000
                conn.readTimeout = 8000
                conn.setRequestProperty("Content-Type", "application/json; charset=utf-8")
                conn.outputStream.use { it.write(body.toString().toByteArray(Charsets.UTF_8)) }
                // Reading responseCode makes the request complete; the value itself is ignored.
                conn.responseCode
                conn.disconnect()
            } catch (e: Exception) {
                // 로그 적재 실패는 알람 동작에 영향 없이 조용히 넘긴다
            }
        }.start()
    }

    /** 오늘 자 예약이 살아 있는가 */
    fun activeToday(ctx: Context): Boolean {
        // Once the date changes, this returns false even though the stored keys remain.
        val p = prefs(ctx)
        return p.getString("sched_date", null) == today() &&
            decode(p.getString("sched_trips", null)).isNotEmpty()
    }

    /** 정확한 알람 권한(Android 12+) 보유 여부 */
    fun canScheduleExact(ctx: Context): Boolean {
        // Before Android 12 no exact-alarm permission exists, so scheduling is always allowed.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) return true
        return alarmManager(ctx).canScheduleExactAlarms()
    }

    /** 예약을 현재 값으로 교체하여 등록하고, 설정을 서버 로그에 적재한다 */
    fun scheduleAndSave(
        ctx: Context, route: String, run: String, lead: Int,
        includeDest: Boolean, trips: List<Trip>
    ): Int {
        // This check runs before anything is cancelled, so a refusal leaves the previous schedule
        // untouched.
        if (!canScheduleExact(ctx)) {
            throw SecurityException("정확한 알람 권한이 꺼져 있습니다")
        }
        // Must run before the writes below, because it needs the old route, run and trips to
        // rebuild the old request codes.
        cancelSaved(ctx)
        // apply writes to disk later, but scheduleFromPrefs sees the new values in memory at once.
        prefs(ctx).edit()
            .putString("sched_date", today())
            .putString("sched_route", route)
            .putString("sched_run", run)
            .putInt("sched_lead", lead)
            .putBoolean("sched_dest", includeDest)
            .putString("sched_trips", encode(trips))
            .apply()
        val count = try {
            scheduleFromPrefs(ctx)
        } catch (e: Exception) {
            // 등록 도중 실패해도 절반만 울리는 상태로 남기지 않는다
            cancelAlarms(ctx)
            // Runs after cancelAlarms, because cancelAlarms reads the keys that this removes.
            clearSaved(ctx)
            throw e
        }
        reportEvent(ctx, "started", route, run, lead, includeDest)
        return count
    }

    /** 저장된 예약을 읽어 AlarmManager에 등록한다 */
    fun scheduleFromPrefs(ctx: Context): Int {
        val p = prefs(ctx)
        // Returns 0 when no schedule is saved.
        val route = p.getString("sched_route", null) ?: return 0
        val run = p.getString("sched_run", null) ?: return 0
        val lead = p.getInt("sched_lead", 3)
        val am = alarmManager(ctx)

        // Every alarm shares this activity intent with request code 0 as the target of its
        // alarm-clock info.
        val showIntent = Intent(ctx, MainActivity::class.java)
        val showPi = PendingIntent.getActivity(
            ctx, 0, showIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        val now = Calendar.getInstance()
        var count = 0
        for (t in decode(p.getString("sched_trips", null))) {
            // Example: "07:30" with lead 3 gives 07:27 today.
            val cal = alarmTime(t, lead)
            // Alarm times at or before now are skipped, so the returned count covers only future
            // alarms.
            if (!cal.after(now)) continue
            val intent = Intent(ctx, AlarmReceiver::class.java).apply {
                putExtra("route", route)
                putExtra("run", run)
                putExtra("time", t.time)
                putExtra("lead", lead)
                putExtra("dest", t.isDest)
            }
            val pi = pending(ctx, reqCode(route, run, t), intent)
            // setAlarmClock은 Doze에서도 정확히 울리고 상태바에 알람 아이콘이 뜬다
            am.setAlarmClock(AlarmManager.AlarmClockInfo(cal.timeInMillis, showPi), pi)
            count++
        }
        return count
    }

    /** 저장된 예약을 취소한다. 취소 사실을 서버 로그에도 남긴다 */
    fun cancelSaved(ctx: Context) {
        val p = prefs(ctx)
        val route = p.getString("sched_route", null)
        val run = p.getString("sched_run", null)
        // The server is notified only when a previous schedule existed, but the stored keys are
        // cleared in either case.
        if (route != null && run != null) {
            val lead = p.getInt("sched_lead", 3)
            val dest = p.getBoolean("sched_dest", false)
            cancelAlarms(ctx)
            reportEvent(ctx, "stopped", route, run, lead, dest)
        }
        // Also wipes the fired markers, so a new schedule starts with none.
        clearSaved(ctx)
    }

    /** 등록된 개별 PendingIntent만 취소한다 (로그 없이) */
    private fun cancelAlarms(ctx: Context) {
        val p = prefs(ctx)
        val route = p.getString("sched_route", null) ?: return
        val run = p.getString("sched_run", null) ?: return
        val am = alarmManager(ctx)
        // Works only while the trips are still stored; after clearSaved there is nothing left to
        // cancel.
        for (t in decode(p.getString("sched_trips", null))) {
            val pi = pending(ctx, reqCode(route, run, t), Intent(ctx, AlarmReceiver::class.java))
            am.cancel(pi)
            // Also invalidates the PendingIntent itself, not just the alarm.
            pi.cancel()
        }
    }

    private fun clearSaved(ctx: Context) {
        prefs(ctx).edit()
            .remove("sched_date")
            .remove("sched_route")
            .remove("sched_run")
            .remove("sched_lead")
            .remove("sched_dest")
            .remove("sched_trips")
            .remove("sched_fired")
            .apply()
    }

    /**
     * Keys use the same form as encode entries, for example "07:30d".
     */
    private fun firedSet(p: SharedPreferences): MutableSet<String> =
        (p.getString("sched_fired", "") ?: "")
            .split(",").filter { it.isNotBlank() }.toMutableSet()

    /** 해당 회차를 '발령됨'으로 표시하고 서버 로그에 남긴다 */
    fun markFired(ctx: Context, time: String, dest: Boolean) {
        // Ignores deliveries for a stale day or for a schedule that was already cancelled.
        if (!activeToday(ctx)) return
        val p = prefs(ctx)
        val key = time + (if (dest) "d" else "o")
        val set = firedSet(p)
        // A repeated delivery for the same trip is stored and reported only once.
        if (key in set) return
        set.add(key)
        p.edit().putString("sched_fired", set.joinToString(",")).apply()
        val route = p.getString("sched_route", null)
        val run = p.getString("sched_run", null)
        if (route != null && run != null) {
            reportEvent(
                ctx, "fired", route, run,
                p.getInt("sched_lead", 3), dest, time
            )
        }
    }

    /** 회차별 상태 */
    enum class TripState { FIRED, PENDING, PASSED }
    data class TripRow(val time: String, val isDest: Boolean, val state: TripState)

    fun tripRows(ctx: Context): List<TripRow> {
        if (!activeToday(ctx)) return emptyList()
        val p = prefs(ctx)
        val lead = p.getInt("sched_lead", 3)
        val fired = firedSet(p)
        val now = Calendar.getInstance()
        /**
         * Rows follow the stored trip order.
         */
        return decode(p.getString("sched_trips", null)).map { t ->
            val key = t.time + (if (t.isDest) "d" else "o")
            val state = when {
                // FIRED takes precedence; PASSED means the alarm time went by without markFired
                // being called.
                key in fired -> TripState.FIRED
                alarmTime(t, lead).after(now) -> TripState.PENDING
                else -> TripState.PASSED
            }
            TripRow(t.time, t.isDest, state)
        }
    }

    fun restoreIfToday(ctx: Context) {
        // Only a same-day schedule is re-registered; past trips are skipped inside
        // scheduleFromPrefs.
        if (activeToday(ctx)) scheduleFromPrefs(ctx)
    }

    /**
     * 예전 버전이 sched_times 키로 남긴 AlarmManager 예약을 취소하고
     * 관련 저장값을 지운다.
     */
    fun cleanupLegacy(ctx: Context) {
        val p = prefs(ctx)
        // Returns at once unless the legacy key exists. Older request codes lacked the suffix, for
        // example "R-1-07:30".
        val oldTimes = p.getString("sched_times", null) ?: return
        val route = p.getString("sched_route", null)
        val run = p.getString("sched_run", null)
        if (route != null && run != null) {
            val am = alarmManager(ctx)
            for (time in oldTimes.split(",")) {
                if (time.isBlank()) continue
                val pi = pending(ctx, "$route-$run-$time".hashCode(),
                    Intent(ctx, AlarmReceiver::class.java))
                am.cancel(pi)
                pi.cancel()
            }
        }
        // Also removes sched_route and sched_run, which the current schedule reads too.
        p.edit()
            .remove("sched_times")
            .remove("sched_route")
            .remove("sched_run")
            .apply()
    }

    /** 알람 기동 시각(= 출발 시각 - lead분) */
    fun alarmTime(t: Trip, lead: Int): Calendar {
        // A part that is not a number throws NumberFormatException, and a time with no colon fails
        // on parts[1].
        val parts = t.time.split(":").map { it.toInt() }
        return Calendar.getInstance().apply {
            set(Calendar.HOUR_OF_DAY, parts[0])
            set(Calendar.MINUTE, parts[1])
            set(Calendar.SECOND, 0)
            set(Calendar.MILLISECOND, 0)
            // Calendar.add rolls across midnight: "00:02" with lead 3 becomes 23:59 on the
            // previous day, which is already past.
            add(Calendar.MINUTE, -lead)
        }
    }

    fun status(ctx: Context): Status? {
        if (!activeToday(ctx)) return null
        val p = prefs(ctx)
        val route = p.getString("sched_route", null) ?: return null
        val run = p.getString("sched_run", null) ?: return null
        val lead = p.getInt("sched_lead", 3)
        val now = Calendar.getInstance()
        // Keeps the stored order, so nextTime is the first remaining trip in that order, not
        // necessarily the earliest one.
        val upcoming = decode(p.getString("sched_trips", null))
            .filter { alarmTime(it, lead).after(now) }
        return Status(route, run, lead, p.getBoolean("sched_dest", false),
            upcoming.size, upcoming.firstOrNull()?.time)
    }
}
