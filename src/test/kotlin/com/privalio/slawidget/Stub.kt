/*
 * Shares one lazily started server and a polling wait among the tests.
 */
package com.privalio.slawidget

import android.os.Looper
import org.robolectric.Shadows.shadowOf
import stubs.SlaApiServer

/** The stand-in server from stubs/, started once; the app's base URL is pointed at it before first use. */
object Stub {
    val server: SlaApiServer by lazy {
        // Port 0 lets the system pick a free port; the property is set as the server is created.
        SlaApiServer(0).also { System.setProperty("slawidget.baseUrl", it.baseUrl()) }
    }

    /** Runs the main looper until [done] holds: the app's coroutines resume there after a real HTTP answer. */
    fun waitUntil(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!done()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            shadowOf(Looper.getMainLooper()).idle()
            // The pause lets the server's thread answer between looper runs.
            Thread.sleep(10)
        }
    }
}
