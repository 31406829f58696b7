/*
 * Runs MonitorWorker once per case, with a preset last-sent time and a backend reply carrying
 * last_epoch. It checks when the worker queries last_seen.php, when it posts notification 10042,
 * and when TrackingStore ends up muted.
 */
package com.eltanix.bibloredtlgk

import android.app.Notification
import android.app.NotificationManager

import androidx.work.testing.TestListenableWorkerBuilder

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MonitorWorkerTest : BackendTest() {
    private val manager = app.getSystemService(NotificationManager::class.java)

    private fun runWorker(lastEpoch: Long = 0L, lastSentAt: Long = 0L) {
        TrackingStore.setLastSentAt(app, lastSentAt)
        reply = """{"ok": true, "last_epoch": $lastEpoch}"""
        // doWork runs synchronously on the test thread.
        TestListenableWorkerBuilder<MonitorWorker>(app).build().doWork()
    }

    @Test
    fun staleOrMissingPositionsAlertAndMute() {
        // A position ten minutes old (600 s) and a last_epoch of 0 must both alert.
        for (lastEpoch in listOf(System.currentTimeMillis() / 1000 - 600, 0L)) {
            TrackingStore.start(app, "C7")
            // Clears the previous round's notification so each round's alert is checked on its
            // own.
            manager.cancelAll()
            runWorker(lastEpoch)
            // The worker sends the consecutivo in the query string rather than in a form body.
            assertEquals("/last_seen.php?consecutivo=C7", server.takeRequest().path)
            val text = shadowOf(manager).getNotification(10042).extras.getCharSequence(Notification.EXTRA_TEXT)
            assertTrue(text.contains("servicio C7"))
            assertTrue(TrackingStore.isMuted(app))
        }
    }

    @Test
    fun recentPositionDoesNotAlert() {
        TrackingStore.start(app, "C7")
        // A position 60 s old does not alert.
        runWorker(System.currentTimeMillis() / 1000 - 60)
        assertTrue(manager.activeNotifications.isEmpty())
    }

    @Test
    fun recentLocalSendMuteOrInactiveSessionSkipTheQuery() {
        TrackingStore.start(app, "C7")
        // A local send stamped now, an active mute and a stopped session each make the worker skip
        // the backend, so the request count stays 0.
        runWorker(lastSentAt = System.currentTimeMillis())
        TrackingStore.muteFor(app, 60_000L)
        runWorker()
        TrackingStore.stop(app)
        runWorker()
        assertEquals(0, server.requestCount)
        assertTrue(manager.activeNotifications.isEmpty())
    }
}
