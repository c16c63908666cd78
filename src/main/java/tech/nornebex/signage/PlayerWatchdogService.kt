/*
 * Keeps the player process in the foreground by posting an ongoing, minimum-importance
 * notification as soon as the service is created. Callers use the companion start, which goes
 * through startForegroundService, so onCreate must reach startForeground promptly. Binding is
 * refused.
 */
package tech.nornebex.signage

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.IBinder

/**
 * A foreground service. Its only job is to show that the signage player is
 * running and to keep the app process in the foreground.
 */
class PlayerWatchdogService : Service() {
    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        startForeground(NOTIFICATION_ID, buildNotification())
    }

    /**
     * START_STICKY asks the system to recreate the service after the process is killed; the intent
     * may then be null, which is harmless because it is never read.
     */
    override fun onStartCommand(
        intent: Intent?,
        flags: Int,
        startId: Int,
    ): Int = START_STICKY

    private fun buildNotification(): Notification {
        val manager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        val channel = NotificationChannel(
            CHANNEL_ID,
            "Signage playback",
            NotificationManager.IMPORTANCE_MIN,
        ).apply {
            description = "Keeps the signage screen running."
            setShowBadge(false)
        }
        manager.createNotificationChannel(channel)

        // Notification.Builder with a channel ID needs the channel to exist first, hence the
        // creation step above.
        return Notification.Builder(this, CHANNEL_ID)
            .setContentTitle("TillTech signage")
            .setContentText("Showing your screen content")
            .setSmallIcon(android.R.drawable.presence_video_online)
            .setOngoing(true)
            .build()
    }

    companion object {
        private const val CHANNEL_ID = "signage_playback"
        private const val NOTIFICATION_ID = 1001

        fun start(context: Context) {
            context.startForegroundService(Intent(context, PlayerWatchdogService::class.java))
        }
    }
}
