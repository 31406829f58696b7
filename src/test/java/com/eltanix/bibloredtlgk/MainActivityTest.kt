/*
 * Exercises MainActivity through its buttons, found by index, against the mock backend and
 * WorkManager. A permitted start launches the service, enqueues monitor_tracking and links the
 * token, and stop reverses all of it. A blank consecutivo starts nothing, and a missing permission
 * is requested before anything starts.
 */
package com.eltanix.bibloredtlgk

import android.Manifest.permission.ACCESS_FINE_LOCATION
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView

import androidx.work.WorkInfo.State
import androidx.work.WorkManager

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest : BackendTest() {
    /**
     * setup drives the activity through create, start and resume, and each test instance gets its
     * own activity.
     */
    private val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    private val views = activity.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as ViewGroup
    private val field = views.getChildAt(0) as EditText
    private val status = views.getChildAt(3) as TextView

    private fun start(consecutivo: String) {
        field.setText(consecutivo)
        views.getChildAt(1).performClick()
    }

    /**
     * Null when no unique work has that name, and singleOrNull also gives null if there are
     * several.
     */
    private fun monitorState() =
        WorkManager.getInstance(app).getWorkInfosForUniqueWork("monitor_tracking").get().singleOrNull()?.state

    @Test
    fun startWithPermissionStartsEverythingAndStopEndsIt() {
        shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION)
        // A stored token makes startTracking send the link request checked below.
        TrackingStore.setTokenFCM(app, "tok")
        start("C3")
        // Robolectric records started services without running them, so only the intent is
        // checked.
        assertEquals("C3", shadowOf(app).nextStartedService.getStringExtra("consecutivo"))
        assertEquals(State.ENQUEUED, monitorState())
        assertEquals("/vincular_token.php consecutivo=C3&token=tok", nextSent())
        assertEquals("Seguimiento activo: C3", status.text.toString())
        assertEquals(app.getColor(R.color.status_active), status.currentTextColor)

        views.getChildAt(2).performClick()
        assertFalse(TrackingStore.isActive(app))
        assertNotNull(shadowOf(app).nextStoppedService)
        // Cancelling leaves the unique work's record in CANCELLED state.
        assertEquals(State.CANCELLED, monitorState())
        assertEquals(app.getColor(R.color.status_inactive), status.currentTextColor)
    }

    @Test
    fun blankConsecutivoStartsNothing() {
        shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION)
        // Text of spaces only is treated as blank.
        start("  ")
        assertNotNull(field.error)
        assertNull(shadowOf(app).nextStartedService)
    }

    @Test
    fun withoutPermissionItAsksAndStartsOnceGranted() {
        start("C3")
        val request = shadowOf(activity).lastRequestedPermission
        // Only fine location is asserted; the array may also hold coarse location and, on API 33
        // and up, notifications.
        assertTrue(ACCESS_FINE_LOCATION in request.requestedPermissions)
        assertFalse(TrackingStore.isActive(app))

        shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION)
        // The result values do not matter: MainActivity ignores them and rechecks the permission
        // itself.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(0, 0, 0))
        assertTrue(TrackingStore.isActive(app))
    }
}
