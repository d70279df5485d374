package it.agap.imum2.service

import android.Manifest
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat

/**
 * Posts the quota alerts: one notification per mailbox, on their own channel.
 */
class NotificationHelper(private val context: Context) {

    companion object {
        const val CHANNEL_ID = "quota_alerts"
    }

    init {
        // Channels exist from API 26; creating one that exists is a no-op.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel = NotificationChannel(CHANNEL_ID, "Quota alerts", NotificationManager.IMPORTANCE_DEFAULT)
            NotificationManagerCompat.from(context).createNotificationChannel(channel)
        }
    }

    fun showQuotaAlert(user: String, host: String, pct: Int, threshold: Int) {
        // Without the POST_NOTIFICATIONS grant (API 33+) the alert is dropped.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED
        ) return
        val notification = NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(android.R.drawable.stat_sys_warning)
            .setContentTitle("Quota $pct% – $user@$host")
            .setContentText("$user@$host is at $pct% of its quota (threshold $threshold%)")
            .setAutoCancel(true)
            .build()
        // The id is keyed on the mailbox, so a later alert for it replaces the earlier one.
        NotificationManagerCompat.from(context).notify("$user@$host".hashCode(), notification)
    }
}
