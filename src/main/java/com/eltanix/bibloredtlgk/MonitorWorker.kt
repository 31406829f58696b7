/*
 * Checks in the background whether a tracking session's location reports are still reaching the
 * backend, and posts a local alert when they have stopped. The companion's schedule registers one
 * unique periodic job with network required, and cancel removes it by the same name. Each doWork
 * run reads the session from TrackingStore: the active flag, the consecutivo, the mute deadline
 * and the last local send time. It queries last_seen.php only when none of those ends the run
 * early. After an alert it writes a 15-minute mute, so the runs that follow return before
 * querying.
 */
package com.eltanix.bibloredtlgk

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build

import androidx.core.app.NotificationCompat
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.Worker
import androidx.work.WorkerParameters
import androidx.work.workDataOf

import java.net.URLEncoder
import java.util.concurrent.TimeUnit

import okhttp3.Request

import org.json.JSONObject

class MonitorWorker(ctx: Context, params: WorkerParameters) : Worker(ctx, params) {

    companion object {
        private const val KEY_CONS = "consecutivo"
        private const val UNIQUE_NAME = "monitor_tracking"
        /**
         * Kept in seconds so it compares directly with the backend's epoch seconds; the local
         * check multiplies it by 1000 to get milliseconds.
         */
        private const val THRESHOLD_SECONDS = 10L * 60L            // 10 minutos
        /**
         * Passed to muteFor, which adds it to the current time to make an absolute deadline.
         */
        private const val MUTE_AFTER_ALERT_MS = 15L * 60L * 1000L  // +15 min silencio

        fun schedule(context: Context, consecutivo: String?) {
            // A null consecutivo is stored as empty, which makes doWork fall back to the value
            // saved in TrackingStore.
            val data = workDataOf(KEY_CONS to (consecutivo ?: ""))
            // Fifteen minutes is the shortest interval WorkManager allows for periodic work.
            val req = PeriodicWorkRequestBuilder<MonitorWorker>(15, TimeUnit.MINUTES)
                .setInitialDelay(5, TimeUnit.MINUTES)
                .setInputData(data)
                .setConstraints(
                    Constraints.Builder()
                        .setRequiredNetworkType(NetworkType.CONNECTED)
                        .build()
                )
                .build()

            // With UPDATE, calling schedule again changes the existing unique job instead of
            // adding a second one.
            WorkManager.getInstance(context).enqueueUniquePeriodicWork(
                UNIQUE_NAME, ExistingPeriodicWorkPolicy.UPDATE, req
            )
        }

        fun cancel(context: Context) {
            WorkManager.getInstance(context).cancelUniqueWork(UNIQUE_NAME)
        }
    }

    override fun doWork(): Result {
        val ctx = applicationContext
        // Every exit returns success, so a run that has nothing to check just ends without an
        // alert.
        if (!TrackingStore.isActive(ctx)) return Result.success()

        // The consecutivo from input data takes priority; an empty value falls back to the stored
        // one.
        val cons = inputData.getString(KEY_CONS).orEmpty().ifEmpty {
            TrackingStore.getConsecutivo(ctx)
        }
        if (cons.isBlank()) return Result.success()

        val now = System.currentTimeMillis()
        val muteUntil = TrackingStore.getMuteUntil(ctx)
        if (now < muteUntil) return Result.success() // en silencio

        // Envío local reciente: no hace falta consultar
        val lastLocal = TrackingStore.getLastSentAt(ctx)
        // Example: a send 4 minutes ago gives 240000 ms, which is less than 600000, so the run
        // skips the query. A stored 0 means nothing was ever recorded, so the run goes on to the
        // backend.
        if (lastLocal > 0L && now - lastLocal < THRESHOLD_SECONDS * 1000L) return Result.success()

        // Consulta al backend
        val client = EnvioBackend.client
        val url = EnvioBackend.baseUrl() + "last_seen.php?consecutivo=" +
                URLEncoder.encode(cons, "UTF-8")

        try {
            client.newCall(Request.Builder().url(url).get().build()).execute().use { resp ->
                val text = resp.body?.string().orEmpty()
                // A body that is not JSON throws here and ends up in the catch below.
                val json = JSONObject(text)
                // If ok is false or missing, the run ends without an alert.
                if (!json.optBoolean("ok", false)) return Result.success()
                val lastEpoch = json.optLong("last_epoch", 0L)
                // A missing last_epoch reads as 0, which is treated the same as having no records.
                if (lastEpoch <= 0) {
                    // No hay registros para este consecutivo
                    showAlert(cons)
                    TrackingStore.muteFor(ctx, MUTE_AFTER_ALERT_MS)
                    return Result.success()
                }
                val nowSec = now / 1000
                // Example: nowSec 1000 and lastEpoch 400 give 600, which is at least 600, so the
                // alert fires.
                if (nowSec - lastEpoch >= THRESHOLD_SECONDS) {
                    showAlert(cons)
                    TrackingStore.muteFor(ctx, MUTE_AFTER_ALERT_MS)
                }
            }
        } catch (_: Exception) {
            // Silencioso: el próximo intento lo intentará de nuevo
        }

        return Result.success()
    }

    private fun showAlert(consecutivo: String) {
        val channelId = "tracking_alerts"
        val manager = applicationContext.getSystemService(NotificationManager::class.java)

        // Notification channels exist only from API 26, and the channel is created only the first
        // time.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (manager.getNotificationChannel(channelId) == null) {
                manager.createNotificationChannel(
                    NotificationChannel(channelId, "Alertas de tracking", NotificationManager.IMPORTANCE_HIGH)
                )
            }
        }

        val intent = Intent(applicationContext, MainActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
        }
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent that opens
        // MainActivity.
        val pi = PendingIntent.getActivity(
            applicationContext, 0, intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        val notif = NotificationCompat.Builder(applicationContext, channelId)
            .setSmallIcon(android.R.drawable.ic_dialog_alert)
            .setContentTitle("Revisa el seguimiento")
            .setContentText("No se reciben ubicaciones del servicio $consecutivo en los últimos 10 minutos.")
            .setContentIntent(pi)
            .setAutoCancel(true)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .build()

        // The fixed id makes each new alert replace the previous one instead of stacking; 10043 is
        // used by the push-message alert.
        manager.notify(10042, notif)
    }
}
