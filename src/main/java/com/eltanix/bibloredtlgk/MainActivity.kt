/*
 * Builds a one-field screen in code. Its Start button validates the consecutivo, gets location
 * permission if needed, and then starts the whole tracking session; Stop undoes it. Starting
 * records the session in TrackingStore, launches LocationService with the consecutivo, schedules
 * MonitorWorker and links any stored FCM token. Stopping clears the store, stops the service and
 * cancels the worker.
 */
package com.eltanix.bibloredtlgk

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView

/** Starts and stops the tracking session of one consecutivo, and shows whether one is active. */
class MainActivity : Activity() {
    private lateinit var consecutivoField: EditText
    private lateinit var status: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        consecutivoField = EditText(this).apply { hint = "Consecutivo" }
        status = TextView(this)
        // Tests find these views by index (field, Iniciar, Detener, status), so reordering them
        // breaks the tests.
        setContentView(LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            addView(consecutivoField)
            addView(Button(context).apply { text = "Iniciar"; setOnClickListener { onStartClicked() } })
            addView(Button(context).apply { text = "Detener"; setOnClickListener { stopTracking() } })
            addView(status)
        })
        showStatus()
    }

    /**
     * Only fine location counts; with coarse alone, Start asks again.
     */
    private fun hasLocation() =
        checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED

    private fun onStartClicked() {
        // Text of spaces only also counts as blank: the error shows on the field and nothing
        // starts.
        if (consecutivoField.text.isBlank()) {
            consecutivoField.error = "Escribe el consecutivo del servicio"
        } else if (hasLocation()) {
            startTracking()
        } else {
            // Both location levels are requested, and POST_NOTIFICATIONS is added from API 33 so
            // the foreground notification can show.
            val perms = mutableListOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) perms += Manifest.permission.POST_NOTIFICATIONS
            requestPermissions(perms.toTypedArray(), 1)
        }
    }

    /**
     * Ignores the request code and the grant array and rechecks fine location itself. A denial
     * therefore does nothing, and a grant starts tracking with the field's current text.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        if (hasLocation()) startTracking()
    }

    /**
     * The store is written first, so the service's fallback and showStatus already see the
     * session; the service, worker and token link follow. The text is trimmed, so " C3 " starts
     * C3.
     */
    private fun startTracking() {
        val cons = consecutivoField.text.toString().trim()
        TrackingStore.start(this, cons)
        val svc = Intent(this, LocationService::class.java).putExtra("consecutivo", cons)
        // startForegroundService exists only from API 26.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) startForegroundService(svc) else startService(svc)
        MonitorWorker.schedule(this, cons)
        val token = TrackingStore.getTokenFCM(this)
        // Without a stored token no link is sent now; NotificacionesService links a token that
        // arrives later while a session is active.
        if (token.isNotBlank()) EnvioBackend.vincularTokenConsecutivoAsync(cons, token)
        showStatus()
    }

    private fun stopTracking() {
        TrackingStore.stop(this)
        stopService(Intent(this, LocationService::class.java))
        MonitorWorker.cancel(this)
        showStatus()
    }

    /**
     * Reads state from TrackingStore, not the field, so it also reflects a session started before
     * this activity was created.
     */
    private fun showStatus() {
        val active = TrackingStore.isActive(this)
        status.text = if (active) "Seguimiento activo: ${TrackingStore.getConsecutivo(this)}" else "Seguimiento detenido"
        status.setTextColor(getColor(if (active) R.color.status_active else R.color.status_inactive))
    }
}
