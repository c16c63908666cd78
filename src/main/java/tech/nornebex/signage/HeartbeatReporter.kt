package tech.nornebex.signage

import android.content.Context
import android.util.Log
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.Executors
import org.json.JSONObject

/**
 * Fire-and-forget heartbeat delivery on a background executor.
 *
 * It POSTs the given device status to `{runtime.url}/api/v1/display/heartbeat`. Delivery failures are
 * only logged and never affect the content that keeps playing.
 *
 * When the response carries remote commands, each one is handed to the command handler callback.
 */
object HeartbeatReporter {

    private const val TAG = "SignageHeartbeat"
    private const val HEARTBEAT_PATH = "/api/v1/display/heartbeat"
    private const val TIMEOUT_MS = 15_000

    /**
     * One thread sends heartbeats in order, one at a time. A request stuck for up to 15 s connect
     * plus 15 s read delays every later heartbeat.
     */
    private val executor = Executors.newSingleThreadExecutor()

    // Invoked on the background executor thread; handlers must post to the UI thread themselves.
    @Volatile
    private var commandHandler: ((String, JSONObject?) -> Unit)? = null

    /** Sets the callback that receives a remote command from a heartbeat response. (command, payload). */
    fun setCommandHandler(handler: (String, JSONObject?) -> Unit) {
        commandHandler = handler
    }

    fun enqueue(context: Context, payload: String) {
        // Config is read on the caller's thread before queueing.
        val config = PlayerConfig(context)
        val endpoint = runCatching {
            URL(URL(config.runtimeUrl), HEARTBEAT_PATH).toString()
        }.getOrNull() ?: return

        executor.execute {
            val result = runCatching {
                post(endpoint, payload)
            }
            // A rejected response yields null, so no commands are dispatched.
            result.getOrNull()?.let { dispatchCommands(it) }
            // This catches network errors and unparsable response bodies alike.
            result.onFailure { cause ->
                // Expected while offline; logged quietly so it is visible but not alarming.
                Log.i(TAG, "Heartbeat not delivered (${cause.message}); content keeps playing")
            }
        }
    }

    /** Sends one heartbeat POST and returns the parsed response body, or null when the server rejects it. */
    private fun post(endpoint: String, payload: String): JSONObject? {
        val connection = URL(endpoint).openConnection() as HttpURLConnection
        try {
            connection.requestMethod = "POST"
            connection.connectTimeout = TIMEOUT_MS
            connection.readTimeout = TIMEOUT_MS
            connection.doOutput = true
            connection.setRequestProperty("Content-Type", "application/json")
            connection.setRequestProperty("Accept", "application/json")

            connection.outputStream.use { output ->
                output.write(payload.toByteArray(Charsets.UTF_8))
            }

            // Reading responseCode completes the request. Non-2xx is logged here, not by the
            // failure branch in enqueue.
            if (connection.responseCode !in 200..299) {
                Log.i(TAG, "Heartbeat rejected with ${connection.responseCode}")
                return null
            }

            val body = connection.inputStream.bufferedReader().use { it.readText() }
            // A non-JSON body throws here, and runCatching in enqueue catches it.
            return JSONObject(body)
        } finally {
            connection.disconnect()
        }
    }

    /** Delivers each remote command in the response to the command handler. */
    private fun dispatchCommands(response: JSONObject) {
        val commands = response.optJSONObject("data")?.optJSONArray("commands") ?: return
        // The handler is read once, so a concurrent setCommandHandler cannot switch it mid-loop.
        val handler = commandHandler ?: return
        for (index in 0 until commands.length()) {
            val command = commands.optJSONObject(index) ?: continue
            // optString returns an empty string when the key is missing, so the blank check skips
            // it.
            val name = command.optString("command")
            if (name.isNullOrBlank()) continue

            handler(name, command.optJSONObject("payload"))
        }
    }
}
