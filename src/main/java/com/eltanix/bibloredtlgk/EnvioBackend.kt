/*
 * Sends form-encoded POSTs to the backend named by the backend.url system property and reports
 * through a callback whether the reply was accepted. The three public senders only choose a path
 * and fields and pass them to post. post enqueues the call on the shared client, so the caller
 * never blocks. onResult then runs on OkHttp's worker thread, not on the caller's thread.
 */
package com.eltanix.bibloredtlgk

import java.io.IOException

import okhttp3.Call
import okhttp3.Callback
import okhttp3.FormBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

import org.json.JSONObject

/**
 * Async form POSTs to the tracking backend; a reply is accepted when its JSON has "ok": true.
 */
object EnvioBackend {
    /**
     * One client serves every call. awaitSends polls this client's dispatcher for running calls to
     * know when sends are done.
     */
    val client = OkHttpClient()

    /**
     * Read on every call, so a property set after startup still takes effect. The path is appended
     * with no separator, so the base must end with a slash.
     */
    fun baseUrl() = System.getProperty("backend.url") ?: "https://backend.example/"

    /**
     * Fire-and-forget: the default onResult ignores the outcome.
     */
    fun guardarTokenAsync(token: String) = post("guardar_token.php", "token" to token)

    fun vincularTokenConsecutivoAsync(consecutivo: String, token: String) =
        post("vincular_token.php", "consecutivo" to consecutivo, "token" to token)

    /**
     * epoch goes out in whatever unit the caller uses, and LocationService passes seconds. The
     * doubles use Kotlin's toString, so -74.25 is sent as "-74.25".
     */
    fun enviarUbicacionAsync(
        consecutivo: String, lat: Double, lon: Double, epoch: Long, onResult: (Boolean) -> Unit
    ) = post(
        "guardar_ubicacion.php",
        "consecutivo" to consecutivo, "lat" to "$lat", "lon" to "$lon", "epoch" to "$epoch",
        onResult = onResult
    )

    private fun post(path: String, vararg fields: Pair<String, String>, onResult: (Boolean) -> Unit = {}) {
        val form = FormBody.Builder().apply { fields.forEach { (k, v) -> add(k, v) } }.build()
        client.newCall(Request.Builder().url(baseUrl() + path).post(form).build()).enqueue(object : Callback {
            // Connection errors and timeouts report false.
            override fun onFailure(call: Call, e: IOException) = onResult(false)
            override fun onResponse(call: Call, response: Response) {
                val ok = try {
                    // The HTTP status is not checked; only the body decides. An empty or non-JSON
                    // body throws and is caught below as false, and an absent "ok" also gives
                    // false. use closes the response whether parsing succeeds or throws.
                    response.use { JSONObject(it.body?.string().orEmpty()).optBoolean("ok", false) }
                } catch (_: Exception) {
                    false
                }
                onResult(ok)
            }
        })
    }
}
