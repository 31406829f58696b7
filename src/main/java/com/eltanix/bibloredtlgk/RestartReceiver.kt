/*
 * Restarts LocationService with the stored consecutivo when a broadcast arrives, but only while a
 * session is active and a consecutivo is saved; it uses a foreground start on API 26 and later.
 */
package com.eltanix.bibloredtlgk

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Build

class RestartReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent?) {
        if (!TrackingStore.isActive(context)) return
        val cons = TrackingStore.getConsecutivo(context)
        if (cons.isBlank()) return
        val svc = Intent(context, LocationService::class.java).putExtra("consecutivo", cons)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) context.startForegroundService(svc) else context.startService(svc)
    }
}
