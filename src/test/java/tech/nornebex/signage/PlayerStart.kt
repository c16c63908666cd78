package tech.nornebex.signage

import android.content.Intent
import android.net.Uri
import android.os.Looper
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowLog

/**
 * The start, not a test: the real PlayerActivity under Robolectric against the runtime server's
 * stand-in (stubs/runtime_server.py), the URL handed in as the launching intent's data URI.
 * Robolectric runs no page, so this beats in its place a few times, then stops beating and lets
 * the clock run while the watchdog climbs its rungs. Its name matches no test pattern, so
 * `mvn test` leaves it out; the README gives its command.
 */
@RunWith(RobolectricTestRunner::class)
class PlayerStart {
    private val looper = shadowOf(Looper.getMainLooper())
    private lateinit var player: ActivityController<PlayerActivity>
    private var shownHolding: String? = ""

    @Test
    fun start() {
        ShadowLog.stream = System.out
        val url = System.getProperty("signage.url", "http://localhost:8765/")
        launch(Intent(RuntimeEnvironment.getApplication(), PlayerActivity::class.java).setData(Uri.parse(url)))

        repeat(BEATS) {
            looper.idleFor(BEAT)
            println("-- the page beats")
            player.get().beat()
            afterStep()
        }

        println("-- the page stops beating")
        repeat(SILENT_STEPS) {
            looper.idleFor(BEAT)
            afterStep()
        }
        player.pause().stop().destroy()
    }

    private fun launch(intent: Intent) {
        player = Robolectric.buildActivity(PlayerActivity::class.java, intent).setup()
        afterStep()
    }

    /** Prints the holding screen when it changes, and starts the next activity as the system would. */
    private fun afterStep() {
        val activity = player.get()
        val holding = activity.holdingText()
        if (holding != shownHolding) println("-- holding screen: ${holding ?: "hidden"}")
        shownHolding = holding
        if (activity.isFinishing) {
            player.pause().stop().destroy()
            launch(shadowOf(activity).nextStartedActivity)
        }
    }

    companion object {
        private const val BEATS = 4
        private const val SILENT_STEPS = 30
        private val BEAT = Duration.ofSeconds(15)
    }
}
