/*
 * At startup, installs a process-wide crash handler that increments the stored recovery streak and
 * records the reason, then hands the crash to the handler that was there before.
 */
package tech.nornebex.signage

import android.app.Application
import android.util.Log

class SignagePlayerApplication : Application() {
    override fun onCreate() {
        super.onCreate()

        val previousHandler = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { thread, throwable ->
            Log.e(
                TAG,
                "Uncaught exception on ${thread.name}; recording and restarting",
                throwable,
            )

            // Count the crash as a recovery attempt so that repeated
            // crashes keep escalating.
            runCatching {
                val config = PlayerConfig(this)
                config.recoveryStreak = config.recoveryStreak + 1
                config.lastRecoveryReason = "uncaught_exception"
            }

            previousHandler?.uncaughtException(thread, throwable)
        }
    }

    companion object {
        private const val TAG = "SignagePlayerApp"
    }
}
