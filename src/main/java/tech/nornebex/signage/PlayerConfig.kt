package tech.nornebex.signage

import android.content.Context

/**
 * The player's settings, kept in SharedPreferences.
 *
 * Writes use commit(), so a value is on disk before the setter returns: the crash handler in
 * [SignagePlayerApplication] writes the recovery streak just before the process dies.
 */
class PlayerConfig(context: Context) {

    private val preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE)

    /** The runtime server's URL; empty until set by the data URI of the launching intent. */
    var runtimeUrl: String
        get() = preferences.getString(KEY_RUNTIME_URL, "") ?: ""
        set(value) {
            preferences.edit().putString(KEY_RUNTIME_URL, value).commit()
        }

    /** How long the page may go without a beat before the watchdog steps in. */
    val heartbeatGraceMs: Long
        get() = preferences.getLong(KEY_HEARTBEAT_GRACE_MS, DEFAULT_HEARTBEAT_GRACE_MS)

    /** Recovery attempts since the last beat; kept across process death. */
    var recoveryStreak: Int
        get() = preferences.getInt(KEY_RECOVERY_STREAK, 0)
        set(value) {
            preferences.edit().putInt(KEY_RECOVERY_STREAK, value).commit()
        }

    var lastRecoveryReason: String
        get() = preferences.getString(KEY_LAST_RECOVERY_REASON, "") ?: ""
        set(value) {
            preferences.edit().putString(KEY_LAST_RECOVERY_REASON, value).commit()
        }

    fun clearRecoveryStreak() {
        recoveryStreak = 0
    }

    companion object {
        private const val PREFERENCES_NAME = "player_config"
        private const val KEY_RUNTIME_URL = "runtime_url"
        private const val KEY_HEARTBEAT_GRACE_MS = "heartbeat_grace_ms"
        private const val KEY_RECOVERY_STREAK = "recovery_streak"
        private const val KEY_LAST_RECOVERY_REASON = "last_recovery_reason"
        private const val DEFAULT_HEARTBEAT_GRACE_MS = 60_000L
    }
}
