package tech.nornebex.signage

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.TextView
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.ExecutorService
import org.robolectric.Shadows.shadowOf

/** A runtime server on localhost for the tests: keeps each heartbeat body, answers with the queued replies. */
class LocalRuntimeServer : AutoCloseable {
    val bodies = ConcurrentLinkedQueue<String>()
    private val replies = ConcurrentLinkedQueue<Pair<Int, String>>()
    private val server = HttpServer.create(InetSocketAddress("localhost", 0), 0)

    val url: String get() = "http://localhost:${server.address.port}/"

    init {
        server.createContext("/api/v1/display/heartbeat") { exchange ->
            bodies += exchange.requestBody.readBytes().decodeToString()
            val (status, body) = replies.poll() ?: (200 to "{}")
            val bytes = body.toByteArray()
            exchange.sendResponseHeaders(status, bytes.size.toLong())
            exchange.responseBody.use { it.write(bytes) }
        }
        server.start()
    }

    fun reply(status: Int, body: String) {
        replies += status to body
    }

    override fun close() = server.stop(0)
}

/** Waits until HeartbeatReporter's one thread has sent every queued heartbeat and handed on its commands. */
fun awaitHeartbeats() {
    val field = HeartbeatReporter::class.java.getDeclaredField("executor").apply { isAccessible = true }
    (field.get(HeartbeatReporter) as ExecutorService).submit {}.get()
}

private fun PlayerActivity.views(): List<View> {
    val root = findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as ViewGroup
    return (0 until root.childCount).map { root.getChildAt(it) }
}

fun PlayerActivity.webView() = views().filterIsInstance<WebView>().single()

/** The holding screen's status line, or null while it is hidden. */
fun PlayerActivity.holdingText(): String? {
    val holding = views().filterIsInstance<HoldingView>().single()
    if (holding.visibility != View.VISIBLE) return null
    return ((holding.getChildAt(1) as ViewGroup).getChildAt(1) as TextView).text.toString()
}

/** What the runtime page does on each beat; returns once the heartbeat is answered and its commands ran. */
fun PlayerActivity.beat() {
    (shadowOf(webView()).getJavascriptInterface(PlayerActivity.BRIDGE_NAME) as PlayerActivity.PageBridge).beat()
    awaitHeartbeats()
    shadowOf(Looper.getMainLooper()).idle()
}
