/*
 * Handles Firebase Cloud Messaging events for tracking alerts. When a new token arrives, it saves
 * the token locally, sends it to the backend and, if a session is active, links it to the current
 * consecutivo. When a message arrives, it builds a high-priority notification from the data
 * payload, using Spanish defaults for any missing keys. It posts on the channel alertas_tracking,
 * which is separate from the monitor worker's tracking_alerts channel.
 */
package com.eltanix.bibloredtlgk

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Intent
import android.os.Build

import androidx.core.app.NotificationCompat

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

class NotificacionesService : FirebaseMessagingService() {

    override fun onNewToken(token: String) {
        TrackingStore.setTokenFCM(this, token)
        // Guarda el token en el backend.
        EnvioBackend.guardarTokenAsync(token)
        // Si el tracking ya está activo, refrescar vínculo.
        if (TrackingStore.isActive(this)) {
            val cons = TrackingStore.getConsecutivo(this)
            // The link is refreshed only when a session is active and a consecutivo is stored.
            if (cons.isNotBlank()) EnvioBackend.vincularTokenConsecutivoAsync(cons, token)
        }
    }

    override fun onMessageReceived(message: RemoteMessage) {
        // Lee payload y muestra la notificación local.
        val cons  = message.data["consecutivo"] ?: ""
        val title = message.data["titulo"] ?: "Revisa el seguimiento"
        val body  = message.data["texto"]  ?: "No se reciben ubicaciones recientemente."
        val ch = "alertas_tracking"
        val nm = getSystemService(NotificationManager::class.java)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && nm.getNotificationChannel(ch) == null) {
            val channel = NotificationChannel(ch, "Alertas de tracking", NotificationManager.IMPORTANCE_HIGH)
            // Public lockscreen visibility shows the full alert text without unlocking the device.
            channel.lockscreenVisibility = Notification.VISIBILITY_PUBLIC
            nm.createNotificationChannel(channel)
        }
        val intent = Intent(this, MainActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
        }
        val pi = PendingIntent.getActivity(this, 0, intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        val notif = NotificationCompat.Builder(this, ch)
            .setSmallIcon(android.R.drawable.ic_dialog_alert)
            .setContentTitle(title)
            .setContentText(if (cons.isNotEmpty()) "$body (Cons: $cons)" else body)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
            .setAutoCancel(true)
            .setContentIntent(pi)
            .build()
        // The fixed id 10043 makes each push alert replace the previous one.
        nm.notify(10043, notif)
    }
}
