/*
 * Checks that onCreate of SignagePlayerApplication installs a default uncaught exception handler.
 * On a crash in any thread, the handler raises the stored recovery streak by one, records
 * uncaught_exception as the reason, and then passes the same throwable to the handler that was in
 * place before it.
 */
package tech.nornebex.signage

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class SignagePlayerApplicationTest {
    @Test
    fun `an uncaught exception counts as a recovery rung and reaches the previous handler`() {
        val application = RuntimeEnvironment.getApplication() as SignagePlayerApplication
        val config = PlayerConfig(application)
        config.recoveryStreak = 2
        val original = Thread.getDefaultUncaughtExceptionHandler()
        val reached = mutableListOf<Throwable>()
        try {
            // The recording handler is installed before onCreate so that it becomes the earlier
            // handler being chained to; finally puts back the JVM's own handler for the other
            // tests.
            Thread.setDefaultUncaughtExceptionHandler { _, error -> reached += error }
            application.onCreate()

            val crash = IllegalStateException("boom")
            // join waits until the handler has finished, so the streak has already gone from 2 to
            // 3 when it is read.
            Thread { throw crash }.apply { start(); join() }

            assertEquals(3, config.recoveryStreak)
            assertEquals("uncaught_exception", config.lastRecoveryReason)
            assertEquals(listOf<Throwable>(crash), reached)
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(original)
        }
    }
}
