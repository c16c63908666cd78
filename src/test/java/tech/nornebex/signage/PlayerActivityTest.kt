/*
 * Runs the real PlayerActivity under Robolectric, launched with the runtime URL as the intent's
 * data. The TestSupport helpers webView, holdingText and beat reach into its view tree and call
 * the page bridge directly, because Robolectric runs no page. The cases cover the launch and the
 * watchdog service, a beat that reports through HeartbeatReporter to a LocalRuntimeServer, a
 * failed main-frame load, the watchdog's timed reload and renderer loss, and commands carried in a
 * heartbeat answer. PlayerConfig is read back through fresh instances, since it lives in
 * SharedPreferences.
 */
package tech.nornebex.signage

import android.app.Service
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.webkit.RenderProcessGoneDetail
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebViewClient
import java.time.Duration
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PlayerActivityTest {
    /**
     * The main looper's shadow; idleFor moves its clock forward so the watchdog's deadlines fire.
     */
    private val looper = shadowOf(Looper.getMainLooper())

    /**
     * setup() runs the activity through create, start and resume, so the URL is already stored and
     * loaded when this returns.
     */
    private fun launch(url: String): PlayerActivity = Robolectric.buildActivity(
        PlayerActivity::class.java,
        Intent(RuntimeEnvironment.getApplication(), PlayerActivity::class.java).setData(Uri.parse(url)),
    ).setup().get()

    @Test
    fun `a launch with a data URI keeps and loads the URL and starts the watchdog service`() {
        val activity = launch("http://localhost:9/signage")

        assertEquals("http://localhost:9/signage", shadowOf(activity.webView()).lastLoadedUrl)
        assertEquals("http://localhost:9/signage", PlayerConfig(activity).runtimeUrl)
        // Until the first beat, the holding screen shows its starting text.
        assertEquals(activity.getString(R.string.holding_starting), activity.holdingText())

        // This intent comes from PlayerWatchdogService.start in onCreate. Building the service
        // from it checks that it posts a foreground notification and asks to be restarted with
        // START_STICKY.
        val started = shadowOf(activity).nextStartedService
        assertEquals(PlayerWatchdogService::class.java.name, started.component?.className)
        val controller = Robolectric.buildService(PlayerWatchdogService::class.java, started).create()
        assertNotNull(shadowOf(controller.get()).lastForegroundNotification)
        assertEquals(Service.START_STICKY, controller.get().onStartCommand(null, 0, 1))
    }

    @Test
    fun `a beat hides the holding screen and reports the status, a failed load shows connecting`() {
        LocalRuntimeServer().use { server ->
            PlayerConfig(RuntimeEnvironment.getApplication()).apply {
                // Set before launch: the status sent with the beat carries streak 2, while the
                // stored streak reads 0 once noteAlive has run.
                recoveryStreak = 2
                lastRecoveryReason = "heartbeat_timeout"
            }
            val activity = launch(server.url)
            activity.beat()

            assertEquals(null, activity.holdingText())
            assertEquals(0, PlayerConfig(activity).recoveryStreak)
            val status = JSONObject(server.bodies.single())
            assertEquals(2, status.getInt("recoveryStreak"))
            assertEquals("heartbeat_timeout", status.getString("lastRecoveryReason"))

            // isForMainFrame returns true because onReceivedError ignores errors from
            // subresources.
            val request = object : WebResourceRequest {
                override fun getUrl() = Uri.parse(server.url)
                override fun isForMainFrame() = true
                override fun isRedirect() = false
                override fun hasGesture() = false
                override fun getMethod() = "GET"
                override fun getRequestHeaders() = emptyMap<String, String>()
            }
            val error = object : WebResourceError() {
                override fun getErrorCode() = WebViewClient.ERROR_CONNECT
                override fun getDescription() = "refused"
            }
            // The client's handler is called directly, since the Robolectric WebView never loads
            // anything.
            shadowOf(activity.webView()).webViewClient.onReceivedError(activity.webView(), request, error)
            assertEquals(activity.getString(R.string.holding_connecting), activity.holdingText())
        }
    }

    @Test
    fun `silence reloads the page and a dead renderer gets a new WebView`() {
        val activity = launch("http://localhost:9/")
        // Before the first beat, the default grace of 60 s gives three deadlines, 180 s in all, so
        // three minutes gives exactly one reload.
        looper.idleFor(Duration.ofMinutes(3))
        assertEquals(1, shadowOf(activity.webView()).reloadInvocations)
        assertEquals(activity.getString(R.string.holding_recovering), activity.holdingText())

        val old = activity.webView()
        val detail = object : RenderProcessGoneDetail() {
            override fun didCrash() = true
            override fun rendererPriorityAtExit() = 0
        }
        // The callback returns true. The first renderer loss goes straight to a rebuild: a new
        // WebView is put in the old one's place, the old one is destroyed and the stored URL is
        // loaded again.
        assertTrue(shadowOf(old).webViewClient.onRenderProcessGone(old, detail))
        assertNotSame(old, activity.webView())
        assertTrue(shadowOf(old).wasDestroyCalled())
        assertEquals("http://localhost:9/", shadowOf(activity.webView()).lastLoadedUrl)
    }

    @Test
    fun `commands from the heartbeat answer run on the player`() {
        LocalRuntimeServer().use { server ->
            val activity = launch(server.url)
            // format_disk is not a known command, so it is only logged: nothing is reloaded, the
            // activity does not finish, and the beat still hides the holding screen.
            server.reply(200, """{"data":{"commands":[{"command":"format_disk"}]}}""")
            activity.beat()
            assertEquals(0, shadowOf(activity.webView()).reloadInvocations)
            assertFalse(activity.isFinishing)
            assertEquals(null, activity.holdingText())

            // Both commands in one answer run in order; restart_activity starts a new
            // PlayerActivity and then finishes this one.
            server.reply(200, """{"data":{"commands":[{"command":"reload_page"},{"command":"restart_activity"}]}}""")
            activity.beat()
            assertEquals(1, shadowOf(activity.webView()).reloadInvocations)
            assertTrue(activity.isFinishing)
            assertEquals(PlayerActivity::class.java.name, shadowOf(activity).nextStartedActivity.component?.className)
        }
    }
}
