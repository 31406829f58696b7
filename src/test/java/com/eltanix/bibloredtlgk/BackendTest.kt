/*
 * Points EnvioBackend at a local MockWebServer before each test. The server answers every request
 * with the body held in reply, and tests read back what was sent.
 */
package com.eltanix.bibloredtlgk

import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest

import org.junit.Before
import org.robolectric.RuntimeEnvironment

/**
 * Polls until the client has no running calls. Calls still queued but not yet started are not
 * counted.
 */
fun awaitSends() {
    while (EnvioBackend.client.dispatcher.runningCallsCount() > 0) Thread.sleep(10)
}

abstract class BackendTest {
    val app = RuntimeEnvironment.getApplication()
    val server = MockWebServer()
    /**
     * May be changed mid-test, since the dispatcher reads it for each request.
     */
    var reply = """{"ok": true}"""

    @Before
    fun startBackend() {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest) = MockResponse().setBody(reply)
        }
        // Takes effect because EnvioBackend reads backend.url on every call.
        System.setProperty("backend.url", server.url("/").toString())
    }

    /**
     * Blocks until a request arrives and returns its path and form body, such as
     * "/guardar_token.php token=tok1".
     */
    fun nextSent() = server.takeRequest().run { "$path ${body.readUtf8()}" }
}
