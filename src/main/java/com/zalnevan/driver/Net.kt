package com.zalnevan.driver

import android.content.Context
import android.os.Build
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.util.UUID
import org.json.JSONObject

/**
 * Shared HTTP plumbing: every connection carries the same User-Agent
 * and a per-install device id.
 */
object Net {
    /**
     * Caches the User-Agent once it has been built, since package info never changes while the
     * process runs.
     */
    private var ua: String? = null

    // Per-install random ID, generated once and stored in prefs. Synchronized, since the first
    // launch's requests ask for it from several threads at once.
    @Synchronized
    private fun deviceId(ctx: Context): String {
        val p = AlarmScheduler.prefs(ctx)
        // An existing id is reused, so each install keeps one id across launches.
        p.getString("device_id", null)?.let { return it }
        val id = UUID.randomUUID().toString()
        p.edit().putString("device_id", id).apply()
        return id
    }

    @Throws(IOException::class)
    fun open(ctx: Context, url: String): HttpURLConnection {
        // Nothing is sent here; the caller sets timeouts and sends the request.
        val c = URL(url).openConnection() as HttpURLConnection
        c.setRequestProperty("User-Agent", userAgent(ctx))
        c.setRequestProperty("X-Device-Id", deviceId(ctx))
        return c
    }

    private fun userAgent(ctx: Context): String {
        ua?.let { return it }
        val result = try {
            val pi = ctx.packageManager.getPackageInfo(ctx.packageName, 0)
            // longVersionCode exists only from API 28 on, so older devices fall back to
            // versionCode.
            val code = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) pi.longVersionCode
                       else @Suppress("DEPRECATION") pi.versionCode.toLong()
            (pi.versionName ?: "?") to code
        } catch (e: Exception) {
            "?" to 0L
        }
        // For example, versionName 2.1, code 21 and Android 14 give "ZalneVanApp/2.1 (21) Android
        // 14".
        val computed = "ZalneVanApp/${result.first} (${result.second}) Android ${Build.VERSION.RELEASE}"
        ua = computed
        return computed
    }

    /**
     * Trailing slashes are stripped so that appending "/api/app-config" never yields a double
     * slash.
     */
    fun serverUrl(ctx: Context) =
        (AlarmScheduler.prefs(ctx).getString("server_url", "https://transit-server.example") ?: "")
            .trim().trimEnd('/')

    /**
     * Fetch the dispatch URL from the server (/api/app-config) and store it
     * in prefs. Only an HTTPS URL is accepted.
     */
    fun refreshConfig(ctx: Context) {
        // The application context is held so the thread does not keep an Activity alive.
        val app = ctx.applicationContext
        // Runs off the calling thread, since network I/O may not block the main thread.
        Thread {
            try {
                val conn = open(app, serverUrl(app) + "/api/app-config")
                conn.connectTimeout = 8000; conn.readTimeout = 8000
                // Any reply other than 200 leaves the stored dispatch URL as it was.
                if (conn.responseCode == 200) {
                    val body = conn.inputStream.use { it.bufferedReader().readText() }
                    val url = JSONObject(body).optString("dispatch_url")
                    // A missing key gives an empty string, so it fails this check like a non-HTTPS
                    // URL does.
                    if (url.startsWith("https://")) {
                        AlarmScheduler.prefs(app).edit().putString("dispatch_url", url).apply()
                    }
                }
                // This is skipped when an exception is thrown; the catch block below keeps the old
                // value.
                conn.disconnect()
            } catch (_: Exception) { /* keep the stored dispatch URL */ }
        }.start()
    }
}
