package app.brivirix.mobile

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent

import androidx.core.app.NotificationCompat

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

/**
 * Firebase Cloud Messaging service.
 *
 * Stores the FCM token and turns incoming data messages
 *   { title, body, url }
 * into an OS notification that opens MainActivity.
 */
class FluxPushService : FirebaseMessagingService() {

    override fun onNewToken(token: String) {
        try { getSharedPreferences(PREFS, MODE_PRIVATE).edit().putString(KEY_TOKEN, token).apply() } catch (_: Exception) {}
    }

    override fun onMessageReceived(msg: RemoteMessage) {
        val d = msg.data
        val title = (d["title"] ?: "Brivirix").take(120)
        val body = (d["body"] ?: "New activity").take(300)
        val target = d["url"] ?: ""
        try {
            val nm = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            // Re-creating an existing channel leaves it unchanged.
            try { nm.createNotificationChannel(NotificationChannel(CH, "Brivirix", NotificationManager.IMPORTANCE_HIGH)) } catch (_: Exception) {}
            val open = Intent(this, MainActivity::class.java).apply {
                action = Intent.ACTION_VIEW
                // Blank or missing url adds no extra, so MainActivity sees no fx_target.
                if (target.isNotBlank()) putExtra("fx_target", target)
                addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
            }
            // A distinct request code keeps each PendingIntent separate, so FLAG_UPDATE_CURRENT
            // cannot replace an earlier notification's fx_target.
            val id = nextId()
            val pi = PendingIntent.getActivity(this, id, open, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
            val n = NotificationCompat.Builder(this, CH)
                .setSmallIcon(android.R.drawable.stat_notify_chat)
                .setContentTitle(title).setContentText(body)
                .setStyle(NotificationCompat.BigTextStyle().bigText(body))
                .setAutoCancel(true).setContentIntent(pi).build()
            // A time-based id makes each message its own notification instead of replacing the
            // last.
            nm.notify(id, n)
        } catch (_: Exception) { /* never crash the service */ }
    }

    companion object {
        const val CH = "brivirix"
        const val PREFS = "flux"
        const val KEY_TOKEN = "fcm_token"
        private val lastId = java.util.concurrent.atomic.AtomicLong()
        /** Time-based, but never the same twice, even for two messages in one millisecond. */
        private fun nextId(): Int = (lastId.updateAndGet { maxOf(it + 1, System.currentTimeMillis()) } % Int.MAX_VALUE).toInt()
        /**
         * Returns "" when no token is stored or the read throws.
         */
        fun savedToken(ctx: Context): String = try {
            ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY_TOKEN, "") ?: ""
        } catch (_: Exception) { "" }
    }
}
