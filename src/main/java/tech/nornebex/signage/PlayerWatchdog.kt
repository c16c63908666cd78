package tech.nornebex.signage

import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.Log
import kotlin.math.max

/**
 * Decides when a screen that nobody can see needs recovery, and escalates.
 *
 * The clock is [SystemClock.elapsedRealtime]: it keeps ticking through deep
 * sleep and is unaffected by wall-clock changes, which is what a watchdog
 * needs. Ticks run on the main looper.
 */
class PlayerWatchdog(
    private val config: PlayerConfig,
    private val onReloadPage: (reason: String) -> Unit,
    private val onRebuildWebView: (reason: String) -> Unit,
    private val onRestartActivity: (reason: String) -> Unit,
    private val onRebootDevice: (reason: String) -> Unit,
) {
    /**
     * Ticks run on the main looper, so evaluate(), escalate() and every recovery callback share
     * the main thread with the notify calls.
     */
    private val handler = Handler(Looper.getMainLooper())

    private var running = false

    /** A heartbeat has been seen at least once. */
    private var everAlive = false

    /**
     * start() overwrites this, so the value set at construction is never used for a deadline.
     */
    private var lastAliveAt = SystemClock.elapsedRealtime()

    /** When the current page load started; the liveness deadline for the first beat is measured from here. */
    private var loadStartedAt = SystemClock.elapsedRealtime()

    private val tick = object : Runnable {
        override fun run() {
            // A tick that has already been dequeued can still run after stop(), so this check ends
            // the loop.
            if (!running) {
                return
            }

            evaluate()
            // The next tick is posted only after evaluate() returns, so two ticks are never queued
            // at once.
            handler.postDelayed(this, TICK_MS)
        }
    }

    fun start() {
        if (running) {
            return
        }
        running = true

        // Both clocks restart, so time spent stopped never counts against the deadline.
        lastAliveAt = SystemClock.elapsedRealtime()
        loadStartedAt = lastAliveAt
        handler.postDelayed(tick, TICK_MS)
    }

    fun stop() {
        running = false
        handler.removeCallbacks(tick)
    }

    /**
     * The app beat its heartbeat. A beat also proves that a recovery worked, so
     * the escalation counter resets: the next fault starts at a reload again.
     */
    fun noteAlive() {
        lastAliveAt = SystemClock.elapsedRealtime()
        everAlive = true

        // Clearing only when non-zero keeps a steady stream of beats from writing and logging each
        // time.
        if (config.recoveryStreak != 0) {
            Log.i(TAG, "Screen healthy again after ${config.recoveryStreak} recovery attempt(s)")
            config.clearRecoveryStreak()
        }
    }

    fun notePageLoaded() {
        // Starts the first-beat grace over, so a slow load does not trip the watchdog.
        loadStartedAt = SystemClock.elapsedRealtime()
    }

    fun noteLoadFailure() {
        // No action here; the liveness deadline is still counting.
        Log.i(TAG, "Main-frame load failed; waiting for liveness deadline")
    }

    fun noteRendererGone(crashed: Boolean) {
        // A dead renderer is handled at once, starting no lower than a WebView rebuild.
        escalate(
            reason = if (crashed) "renderer_crashed" else "renderer_oom",
            minimumRung = RUNG_REBUILD_WEBVIEW,
        )
    }

    private fun evaluate() {
        val now = SystemClock.elapsedRealtime()
        val deadline = config.heartbeatGraceMs
        // Until the first beat arrives the page may well be loading, which takes
        // longer than a single missed beat justifies.
        val gracePeriod = if (everAlive) deadline else deadline * FIRST_LOAD_GRACE_MULTIPLIER
        // Before the first beat, silence is measured from the start of the current load.
        val lastSign = if (everAlive) lastAliveAt else loadStartedAt

        // With heartbeatGraceMs = 60_000, the first beat may take 180 s from load start; later
        // beats may be 60 s apart.
        if (now - lastSign < gracePeriod) {
            return
        }

        escalate(
            reason = if (everAlive) "heartbeat_timeout" else "never_started",
            minimumRung = RUNG_RELOAD_PAGE,
        )
    }

    private fun escalate(reason: String, minimumRung: Int) {
        // Example: streak 0 and a renderer crash gives max(1, 2) = 2, a rebuild. Streak 3 gives 4,
        // a reboot.
        val rung = max(config.recoveryStreak + 1, minimumRung)
        config.recoveryStreak = rung
        config.lastRecoveryReason = reason

        // Restart the clocks too, so the next rung gets a full deadline
        // instead of firing on the very next tick.
        val now = SystemClock.elapsedRealtime()
        loadStartedAt = now
        lastAliveAt = now

        Log.w(TAG, "Recovery rung $rung ($reason)")

        // Every rung above 3 lands in the reboot branch, because the streak is never capped.
        when (rung) {
            RUNG_RELOAD_PAGE -> onReloadPage(reason)
            RUNG_REBUILD_WEBVIEW -> onRebuildWebView(reason)
            RUNG_RESTART_ACTIVITY -> onRestartActivity(reason)
            else -> onRebootDevice(reason)
        }
    }

    companion object {
        private const val TAG = "SignageWatchdog"

        /**
         * The deadline is checked once per tick, so a timeout can be noticed up to 15 s late.
         */
        private const val TICK_MS = 15_000L

        /** Until the first beat, allow this many deadlines. */
        private const val FIRST_LOAD_GRACE_MULTIPLIER = 3

        const val RUNG_RELOAD_PAGE = 1
        const val RUNG_REBUILD_WEBVIEW = 2
        const val RUNG_RESTART_ACTIVITY = 3

        const val RUNG_REBOOT_DEVICE = 4
    }
}
