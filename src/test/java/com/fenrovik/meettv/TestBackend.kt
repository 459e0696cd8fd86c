package com.fenrovik.meettv

import android.os.Looper
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.time.Duration
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CountDownLatch
import org.robolectric.Shadows.shadowOf

/**
 * A small HTTP server on 127.0.0.1 for the tests: each path answers with the status and body the
 * test set (404 otherwise), and every request is recorded as "METHOD uri body".
 */
class TestBackend : AutoCloseable {
    private val answers = ConcurrentHashMap<String, Pair<Int, ByteArray>>()
    val requests: MutableList<String> = java.util.Collections.synchronizedList(mutableListOf())
    /** While set and not counted down, each answer waits on it. */
    @Volatile var hold: CountDownLatch? = null
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/") { exchange ->
            requests += "${exchange.requestMethod} ${exchange.requestURI} ${exchange.requestBody.readBytes().decodeToString()}"
            hold?.await()
            val (status, body) = answers[exchange.requestURI.path] ?: (404 to ByteArray(0))
            exchange.sendResponseHeaders(status, if (body.isEmpty()) -1 else body.size.toLong())
            exchange.responseBody.use { it.write(body) }
        }
        start()
    }
    val url = "http://127.0.0.1:${server.address.port}"

    fun answer(path: String, status: Int, body: String) = answer(path, status, body.toByteArray())

    fun answer(path: String, status: Int, body: ByteArray) {
        answers[path] = status to body
    }

    override fun close() = server.stop(0)
}

/**
 * Runs the main looper until [done] holds (10 s of real time at most), moving its clock on by
 * [step] every 20 ms.
 */
fun idleUntil(step: Duration = Duration.ofMillis(20), done: () -> Boolean) {
    val end = System.currentTimeMillis() + 10_000
    while (!done()) {
        check(System.currentTimeMillis() < end) { "timed out" }
        Thread.sleep(20)
        shadowOf(Looper.getMainLooper()).idleFor(step)
    }
}
