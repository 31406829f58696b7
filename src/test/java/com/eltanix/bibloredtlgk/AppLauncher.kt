/*
 * Drives the app end to end under Robolectric as a user would. It types the consecutivo system
 * property into the field, taps Start and grants whatever was requested. It then runs the started
 * LocationService and feeds it the fixes listed in the fixes property. Sends go to whatever
 * backend.url names, and the status line is printed after they finish.
 */
package com.eltanix.bibloredtlgk

import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.os.SystemClock
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView

import java.time.Duration

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The start (see README): the user's and the device's part under Robolectric. */
@RunWith(RobolectricTestRunner::class)
class AppLauncher {
    @Test
    fun launch() {
        val app = RuntimeEnvironment.getApplication()
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val views = activity.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as ViewGroup
        (views.getChildAt(0) as EditText).setText(System.getProperty("consecutivo"))
        views.getChildAt(1).performClick()
        // Runs only when Start asked for permissions. The all-zero array equals
        // PERMISSION_GRANTED, though MainActivity rechecks the grant itself anyway.
        shadowOf(activity).lastRequestedPermission?.run {
            shadowOf(app).grantPermissions(*requestedPermissions)
            activity.onRequestPermissionsResult(requestCode, requestedPermissions, IntArray(requestedPermissions.size))
        }
        // Robolectric records startForegroundService without running it, so the recorded intent is
        // built into a running service here.
        Robolectric.buildService(LocationService::class.java, shadowOf(app).nextStartedService).create().startCommand(0, 1)
        // Fixes are lat,lon pairs separated by semicolons; spaces around each number are trimmed.
        for (fix in System.getProperty("fixes", "4.6097,-74.0817;4.6110,-74.0790").split(";")) {
            val (lat, lon) = fix.split(",").map { it.trim().toDouble() }
            shadowOf(app.getSystemService(LocationManager::class.java)).simulateLocation(Location("gps").apply {
                latitude = lat; longitude = lon
                // The current time, so the epoch sent is now in seconds.
                time = System.currentTimeMillis()
                elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
            })
            // Advancing the main looper lets queued main-thread work such as the listener callback
            // run, in steps that match the 30 s request interval.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30))
        }
        // Lets the OkHttp calls finish before the status is read.
        awaitSends()
        println((views.getChildAt(3) as TextView).text)
    }
}
