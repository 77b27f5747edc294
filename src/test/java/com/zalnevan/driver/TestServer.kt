package com.zalnevan.driver

import android.os.Looper
import com.sun.net.httpserver.Headers
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import org.robolectric.Shadows.shadowOf

/** Stands for the app's server in tests: a JSON answer per decoded path and query; requests are kept. */
class TestServer : AutoCloseable {
    class Request(val path: String, val headers: Headers, val body: String)

    val answers = ConcurrentHashMap<String, String>()
    val requests = CopyOnWriteArrayList<Request>()
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    val url get() = "http://127.0.0.1:${server.address.port}"

    init {
        server.createContext("/") { ex ->
            val path = ex.requestURI.path + (ex.requestURI.query?.let { "?$it" } ?: "")
            requests += Request(path, ex.requestHeaders, ex.requestBody.readBytes().decodeToString())
            val body = (answers[path] ?: "{}").toByteArray()
            ex.sendResponseHeaders(if (answers.containsKey(path)) 200 else 404, body.size.toLong())
            ex.responseBody.use { it.write(body) }
        }
        server.start()
    }

    /** Alarm events that the app has posted, by their "event" field. */
    fun events() = requests.filter { it.path == "/api/app/alarm_event" }
        .map { org.json.JSONObject(it.body).getString("event") }

    override fun close() = server.stop(0)
}

/** Runs the main looper until the app's background loads have posted what [done] waits for. */
fun waitUntil(done: () -> Boolean) {
    val end = System.currentTimeMillis() + 5000
    while (true) {
        shadowOf(Looper.getMainLooper()).idle()
        if (done()) return
        check(System.currentTimeMillis() < end) { "timed out" }
        Thread.sleep(10)
    }
}
