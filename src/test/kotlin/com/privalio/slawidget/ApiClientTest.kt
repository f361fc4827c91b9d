/*
 * Checks that ApiClient sends the API key SlaApiServer requires and that the logged request shows
 * that header only in redacted form.
 */
package com.privalio.slawidget

import com.privalio.slawidget.api.ApiClient
import java.util.logging.Handler
import java.util.logging.LogRecord
import java.util.logging.Logger
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class ApiClientTest {

    @Test
    fun callCarriesTheKeyAndTheLogRedactsIt() {
        // Starts the server and sets the base-URL property before ApiClient is first touched.
        Stub.server
        val log = StringBuilder()
        val logger = Logger.getLogger(OkHttpClient::class.java.name) // held: a logger with no reference may be collected
        logger.addHandler(object : Handler() {
            // Collects every record logged under OkHttpClient's logger name.
            override fun publish(record: LogRecord) { log.appendLine(record.message) }
            override fun flush() {}
            override fun close() {}
        })

        // The stand-in refuses any call without the app's key.
        assertEquals("ok", runBlocking { ApiClient.service.getVersion() }.result)

        // The log text is the failure message, so a mismatch prints everything that was logged.
        assertTrue(log.toString(), log.contains("X-Api-Key: ██"))
        assertFalse(log.contains("YOUR_API_KEY"))
    }
}
