package tech.nornebex.signage

import android.os.Looper
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PlayerWatchdogTest {
    private val config = PlayerConfig(RuntimeEnvironment.getApplication())
    private val actions = mutableListOf<String>()

    private fun watchdog() = PlayerWatchdog(
        config,
        onReloadPage = { actions += "reload $it" },
        onRebuildWebView = { actions += "rebuild $it" },
        onRestartActivity = { actions += "restart $it" },
        onRebootDevice = { actions += "reboot $it" },
    )

    private fun advance(seconds: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))

    @Test
    fun `deadlines and escalation`() {
        val watchdog = watchdog().apply { start() }

        // Before the first beat: three deadlines of 60 s.
        advance(179)
        assertEquals(emptyList<String>(), actions)
        advance(1)
        assertEquals(listOf("reload never_started"), actions)

        // A beat clears the streak; after it, one deadline.
        watchdog.noteAlive()
        assertEquals(0, config.recoveryStreak)
        advance(59)
        assertEquals(1, actions.size)
        advance(1)
        assertEquals("reload heartbeat_timeout", actions.last())

        // A dead renderer starts no lower than a rebuild.
        watchdog.noteRendererGone(crashed = true)
        assertEquals("rebuild renderer_crashed", actions.last())
        watchdog.stop()

        // The streak is kept for a new watchdog; above rung three every rung reboots.
        val next = watchdog()
        next.noteRendererGone(crashed = false)
        next.noteRendererGone(crashed = false)
        next.noteRendererGone(crashed = false)
        assertEquals(listOf("restart renderer_oom", "reboot renderer_oom", "reboot renderer_oom"), actions.takeLast(3))
        assertEquals(5, config.recoveryStreak)
        assertEquals("renderer_oom", config.lastRecoveryReason)
    }
}
