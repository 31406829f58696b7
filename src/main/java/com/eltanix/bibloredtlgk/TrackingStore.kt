/*
 * Holds the tracking session's state in one private SharedPreferences file, which the worker, the
 * receiver and the messaging service all read. Every write uses apply, so the value is visible in
 * memory at once and is saved to disk asynchronously. start marks the session active, stamps a
 * send time and clears any mute; stop reverses the flag and the consecutivo. Getters return "" or
 * 0 when a key is absent.
 */
package com.eltanix.bibloredtlgk

import android.content.Context
import android.content.SharedPreferences

object TrackingStore {
    private const val FILE = "tracking_prefs"
    private const val KEY_ACTIVE = "active"
    private const val KEY_CONS = "consecutivo"
    private const val KEY_LAST_SENT_AT = "last_sent_at"
    private const val KEY_MUTE_UNTIL = "mute_until"
    private const val KEY_FCM_TOKEN = "fcm_token"

    private fun prefs(ctx: Context): SharedPreferences =
        ctx.getSharedPreferences(FILE, Context.MODE_PRIVATE)

    /* -------------------- Sesión de rastreo -------------------- */
    fun start(ctx: Context, consecutivo: String) {
        prefs(ctx).edit()
            .putBoolean(KEY_ACTIVE, true)
            .putString(KEY_CONS, consecutivo)
            .apply()
        // Stamping the send time gives the monitor a 10-minute grace period after start before it
        // queries the backend.
        setLastSentNow(ctx)
        clearMute(ctx)
    }

    fun stop(ctx: Context) {
        prefs(ctx).edit()
            .putBoolean(KEY_ACTIVE, false)
            .remove(KEY_CONS)
            .apply()
        clearMute(ctx)
    }

    fun isActive(ctx: Context): Boolean =
        prefs(ctx).getBoolean(KEY_ACTIVE, false)

    fun getConsecutivo(ctx: Context): String =
        prefs(ctx).getString(KEY_CONS, "") ?: ""
    /* -------------------- Monitor / silencios ------------------ */
    fun setLastSentNow(ctx: Context) {
        prefs(ctx).edit().putLong(KEY_LAST_SENT_AT, System.currentTimeMillis()).apply()
    }

    fun setLastSentAt(ctx: Context, millis: Long) {
        prefs(ctx).edit().putLong(KEY_LAST_SENT_AT, millis).apply()
    }

    fun getLastSentAt(ctx: Context): Long =
        prefs(ctx).getLong(KEY_LAST_SENT_AT, 0L)

    fun muteFor(ctx: Context, durationMs: Long) {
        // Stores an absolute deadline: at time t, a duration of 900000 gives t + 900000.
        prefs(ctx).edit()
            .putLong(KEY_MUTE_UNTIL, System.currentTimeMillis() + durationMs)
            .apply()
    }

    fun getMuteUntil(ctx: Context): Long =
        prefs(ctx).getLong(KEY_MUTE_UNTIL, 0L)

    fun isMuted(ctx: Context): Boolean =
        System.currentTimeMillis() < getMuteUntil(ctx)

    fun clearMute(ctx: Context) {
        // After removal, getMuteUntil returns 0 again.
        prefs(ctx).edit().remove(KEY_MUTE_UNTIL).apply()
    }

    /* -------------------- Token FCM --------------------- */
    fun setTokenFCM(ctx: Context, token: String) {
        prefs(ctx).edit().putString(KEY_FCM_TOKEN, token).apply()
    }

    fun getTokenFCM(ctx: Context): String =
        prefs(ctx).getString(KEY_FCM_TOKEN, "") ?: ""

    fun clearTokenFCM(ctx: Context) {
        prefs(ctx).edit().remove(KEY_FCM_TOKEN).apply()
    }
}
