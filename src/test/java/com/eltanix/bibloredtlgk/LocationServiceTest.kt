/*
 * Checks that LocationService sends each simulated fix as form fields and stamps TrackingStore
 * only when the reply is accepted. It also checks that the service stops itself without a
 * consecutivo, and that RestartReceiver restarts it at boot only while a session is active.
 */
package com.eltanix.bibloredtlgk

import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.os.Looper

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class LocationServiceTest : BackendTest() {
    private fun startService(consecutivo: String?) = Robolectric.buildService(LocationService::class.java,
        Intent().putExtra("consecutivo", consecutivo)).create().startCommand(0, 1).get()

    private fun deliverFix(minute: Long) {
        shadowOf(app.getSystemService(LocationManager::class.java)).simulateLocation(Location("gps").apply {
            // A time of 1_700_000_000_123 ms must reach the backend as epoch 1700000000.
            // elapsedRealtimeNanos differs per call: minute times 60 s in nanoseconds.
            latitude = 4.5; longitude = -74.25; time = 1_700_000_000_123L; elapsedRealtimeNanos = minute * 60_000_000_000L
        })
        // Runs the listener callback, then waits for its POST, so any TrackingStore update has
        // already happened.
        shadowOf(Looper.getMainLooper()).idle()
        awaitSends()
    }

    @Test
    fun fixesAreSentAndOnlyAcceptedOnesMarkTheSend() {
        startService("C5")
        // Set after start because the reply is read per request.
        reply = """{"ok": false}"""
        deliverFix(0)
        // The doubles keep their decimal text, and the epoch drops the milliseconds.
        assertEquals("/guardar_ubicacion.php consecutivo=C5&lat=4.5&lon=-74.25&epoch=1700000000", nextSent())
        // A reply of ok:false leaves last-sent at 0.
        assertEquals(0L, TrackingStore.getLastSentAt(app))
        reply = """{"ok": true}"""
        deliverFix(1)
        assertTrue(TrackingStore.getLastSentAt(app) > 0L)
    }

    @Test
    fun withoutConsecutivoItStopsItself() {
        // A null extra with no saved consecutivo counts as blank, so the service stops itself.
        assertTrue(shadowOf(startService(null)).isStoppedBySelf)
    }

    @Test
    fun restartReceiverResumesOnlyAnActiveSession() {
        val boot = Intent(Intent.ACTION_BOOT_COMPLETED)
        // With no session started, the boot broadcast launches nothing.
        RestartReceiver().onReceive(app, boot)
        assertNull(shadowOf(app).nextStartedService)
        TrackingStore.start(app, "C5")
        RestartReceiver().onReceive(app, boot)
        assertEquals("C5", shadowOf(app).nextStartedService.getStringExtra("consecutivo"))
    }
}
