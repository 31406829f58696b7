/*
 * Runs as a foreground service that forwards every GPS fix to EnvioBackend under one consecutivo
 * and stamps TrackingStore when the backend accepts a send. onStartCommand first resolves the
 * consecutivo, then posts the ongoing notification, then swaps in a fresh location listener.
 * Because the old listener is swapped out, repeated starts keep exactly one registration, and
 * onDestroy removes it.
 */
package com.eltanix.bibloredtlgk

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import android.location.LocationListener
import android.location.LocationManager
import android.os.Build
import android.os.IBinder

import androidx.core.app.NotificationCompat

/**
 * Foreground service that sends each GPS fix of the session's consecutivo to the backend.
 */
class LocationService : Service() {
    /**
     * Kept so that a later start, or onDestroy, can remove the registration made by the previous
     * start.
     */
    private var listener: LocationListener? = null

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // The intent extra wins. A null intent, as after a sticky restart, or a blank extra falls
        // back to the consecutivo saved in TrackingStore.
        val cons = intent?.getStringExtra("consecutivo").orEmpty().ifBlank { TrackingStore.getConsecutivo(this) }
        // With nothing to track, the service stops before it ever calls startForeground.
        if (cons.isBlank()) {
            stopSelf()
            return START_NOT_STICKY
        }
        val ch = "seguimiento"
        val nm = getSystemService(NotificationManager::class.java)
        // Notification channels exist only from API 26 up; the channel is created once and reused
        // on later starts.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && nm.getNotificationChannel(ch) == null) {
            nm.createNotificationChannel(NotificationChannel(ch, "Seguimiento", NotificationManager.IMPORTANCE_LOW))
        }
        val notif = NotificationCompat.Builder(this, ch)
            .setSmallIcon(android.R.drawable.ic_menu_mylocation)
            .setContentTitle("Seguimiento activo")
            .setContentText("Enviando ubicaciones del servicio $cons")
            .build()
        // Comes before the location setup because MainActivity starts this service with
        // startForegroundService on API 26 and up.
        startForeground(10041, notif)

        val lm = getSystemService(LocationManager::class.java)
        // Without this, each start would add another listener and every fix would be sent more
        // than once.
        listener?.let { lm.removeUpdates(it) }
        // Location time is in milliseconds, so dividing by 1000 sends seconds: 1_700_000_000_123
        // becomes 1700000000. Only an accepted reply updates last-sent. GPS is requested every 30
        // s with no minimum distance, and callbacks come on this thread's looper.
        listener = LocationListener { loc ->
            EnvioBackend.enviarUbicacionAsync(cons, loc.latitude, loc.longitude, loc.time / 1000) { ok ->
                if (ok) TrackingStore.setLastSentNow(this)
            }
        }.also { lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, 30_000L, 0f, it) }
        // Asks the system to recreate the service after it is killed; that restart arrives with a
        // null intent and is handled by the fallback above.
        return START_STICKY
    }

    override fun onDestroy() {
        listener?.let { getSystemService(LocationManager::class.java).removeUpdates(it) }
        super.onDestroy()
    }
}
