/*
 * Checks NotificacionesService. A pushed message becomes notification 10043 with the consecutivo
 * appended, or shows a default text when the data is absent. A new token is always saved and
 * stored, and linked to the consecutivo only while a session is active.
 */
package com.eltanix.bibloredtlgk

import android.app.Notification
import android.app.NotificationManager

import com.google.firebase.messaging.RemoteMessage

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class NotificacionesServiceTest : BackendTest() {
    private val service = Robolectric.buildService(NotificacionesService::class.java).create().get()

    private fun shownText(message: RemoteMessage): String {
        service.onMessageReceived(message)
        val nm = shadowOf(app.getSystemService(NotificationManager::class.java))
        return nm.getNotification(10043).extras.getCharSequence(Notification.EXTRA_TEXT).toString()
    }

    @Test
    fun pushedMessageShowsAlertWithDefaults() {
        val message = RemoteMessage.Builder("x").addData("consecutivo", "C9").addData("texto", "Sin señal").build()
        assertEquals("Sin señal (Cons: C9)", shownText(message))
        // With no data fields, the default text shows with no consecutivo suffix.
        assertEquals("No se reciben ubicaciones recientemente.", shownText(RemoteMessage.Builder("x").build()))
    }

    @Test
    fun newTokenIsSavedLinkedWhileActiveAndKept() {
        TrackingStore.start(app, "C9")
        service.onNewToken("tok1")
        assertEquals(
            setOf("/guardar_token.php token=tok1", "/vincular_token.php consecutivo=C9&token=tok1"),
            setOf(nextSent(), nextSent())
        )
        assertEquals("tok1", TrackingStore.getTokenFCM(app))

        TrackingStore.stop(app)
        service.onNewToken("tok2")
        // Waits for the send, so a stray link request would be counted below.
        awaitSends()
        assertEquals("/guardar_token.php token=tok2", nextSent())
        // Three requests in total, so no link was sent after stop.
        assertEquals(3, server.requestCount)
    }
}
