/*
 * Drives the home-screen widget through SlaWidgetProvider and SlaWidgetService: the provider
 * starts the service, which fetches a company's figures, draws the widget and stops itself. The
 * tests check paging, that one refresh alarm is kept per widget and removed on delete, that two
 * refreshes in flight are both drawn, and that no alarm is left without a login.
 */
package com.privalio.slawidget

import android.app.AlarmManager
import android.appwidget.AppWidgetManager
import android.content.Context
import android.content.Intent
import android.widget.ProgressBar
import android.widget.TextView
import com.privalio.slawidget.ui.SlaWidgetProvider
import com.privalio.slawidget.ui.SlaWidgetService
import com.privalio.slawidget.ui.WidgetPrefManager
import com.privalio.slawidget.util.PrefManager
import java.util.concurrent.CountDownLatch
import java.util.logging.Handler
import java.util.logging.LogRecord
import java.util.logging.Logger
import okhttp3.OkHttpClient
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SlaWidgetTest {

    private val app get() = RuntimeEnvironment.getApplication()
    private val awm get() = AppWidgetManager.getInstance(app)
    /**
     * Lists the alarms currently scheduled with Robolectric's AlarmManager; cancelled ones drop
     * out.
     */
    private val alarms get() = shadowOf(app.getSystemService(Context.ALARM_SERVICE) as AlarmManager).scheduledAlarms

    /** Runs the service for the intent the provider started, until it stops itself. */
    private fun runService() {
        // Consumes the intent the provider started, so each call runs a new start.
        val intent = shadowOf(app).nextStartedService
        val service = Robolectric.buildService(SlaWidgetService::class.java, intent).create().startCommand(0, 1).get()
        Stub.waitUntil { shadowOf(service).isStoppedBySelf }
    }

    /**
     * Reads a text from the view the widget's RemoteViews produce.
     */
    private fun text(id: Int, viewId: Int) = shadowOf(awm).getViewFor(id).findViewById<TextView>(viewId).text.toString()

    private fun click(id: Int, viewId: Int) {
        shadowOf(awm).getViewFor(id).findViewById<TextView>(viewId).performClick()
        // The click reaches the service asynchronously; peek waits without consuming the intent
        // that runService takes next.
        Stub.waitUntil { shadowOf(app).peekNextStartedService() != null }
        runService()
    }

    @Test
    fun showsPagesThroughTheCompaniesAndArmsItsRefresh() {
        Stub.server
        PrefManager.saveLogin(app, "A001", "admin", null)
        PrefManager.saveSelectedCompanies(app, listOf("DP01", "DP02"), listOf("강남점", "서초점"))
        val id = shadowOf(awm).createWidget(SlaWidgetProvider::class.java, R.layout.widget_layout)
        runService()

        assertEquals("강남점", text(id, R.id.wDpName))
        assertEquals("오늘 목표 진행중...", text(id, R.id.wGreeting)) // 30 to go, though every order was accepted
        assertEquals("100%", text(id, R.id.wAcceptRate))
        assertEquals("1 / 2", text(id, R.id.wPageIndicator))
        // The morning peak, 40 done of 40, gives 100.
        assertEquals(100, shadowOf(awm).getViewFor(id).findViewById<ProgressBar>(R.id.wBarMorning).progress)
        assertEquals("✓성공", text(id, R.id.wStatusMorning))
        // There is exactly one alarm: its PendingIntent carries the refresh action and this
        // widget's id.
        val alarm = shadowOf(alarms.single().operation).savedIntent
        assertEquals(SlaWidgetProvider.ACTION_REFRESH, alarm.action)
        assertEquals(id, alarm.getIntExtra(SlaWidgetProvider.EXTRA_WIDGET_ID, -1))

        click(id, R.id.wBtnNext)
        assertEquals("서초점" to "2 / 2", text(id, R.id.wDpName) to text(id, R.id.wPageIndicator))
        // DP02 has 100 done against target 100, so nothing remains.
        assertEquals("🎉 오늘 목표 달성!", text(id, R.id.wGreeting))
        click(id, R.id.wBtnNext)
        // Next from the last page wraps to the first, and Prev from the first wraps to the last;
        // paging still leaves a single alarm.
        assertEquals("강남점" to "1 / 2", text(id, R.id.wDpName) to text(id, R.id.wPageIndicator))
        click(id, R.id.wBtnPrev)
        assertEquals("서초점", text(id, R.id.wDpName))
        assertEquals(1, alarms.size)

        // The deletion broadcast is delivered straight to a new provider instance.
        SlaWidgetProvider().onReceive(app, Intent(AppWidgetManager.ACTION_APPWIDGET_DELETED)
            .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id))
        assertEquals(0, WidgetPrefManager.getPageIndex(app, id))
        assertTrue(alarms.isEmpty())
    }

    @Test
    fun twoWidgetsRefreshingAtOnceAreBothDrawnBeforeTheServiceStops() {
        Stub.server
        PrefManager.saveLogin(app, "A001", "admin", null)
        PrefManager.saveSelectedCompanies(app, listOf("DP01", "DP02"), listOf("강남점", "서초점"))
        val ids = List(2) { shadowOf(awm).createWidget(SlaWidgetProvider::class.java, R.layout.widget_layout) }
        // The second widget opens on DP02, so its request is the one the handler below holds.
        WidgetPrefManager.setPageIndex(app, ids[1], 1)
        // Holds the second widget's request in the client's log until the first widget is done.
        val held = CountDownLatch(1)
        val hold = object : Handler() {
            // Blocks whichever thread logs the DP02 request until the latch is released.
            override fun publish(record: LogRecord) { if (record.message.contains("dpcode=DP02")) held.await() }
            override fun flush() {}
            override fun close() {}
        }
        val logger = Logger.getLogger(OkHttpClient::class.java.name)
        logger.addHandler(hold)
        try {
            // Starts the same service twice, once per widget, with start ids 1 and 2.
            val service = Robolectric.buildService(SlaWidgetService::class.java, shadowOf(app).nextStartedService)
                .create().startCommand(0, 1).withIntent(shadowOf(app).nextStartedService).startCommand(0, 2).get()
            // One alarm means the first widget has finished while the second is still held.
            Stub.waitUntil { alarms.size == 1 }
            held.countDown()
            // Both widgets must be drawn by the time the service stops itself.
            Stub.waitUntil { shadowOf(service).isStoppedBySelf }
            assertEquals(listOf("강남점", "서초점"), ids.map { text(it, R.id.wDpName) })
        } finally {
            // Released again and unhooked even if an assertion failed, so no thread stays blocked
            // and later tests log normally; counting down at zero does nothing.
            held.countDown()
            logger.removeHandler(hold)
        }
    }

    @Test
    fun leavesNoAlarmWithNobodyLoggedIn() {
        // No login is stored, so after the service runs no refresh alarm may remain.
        shadowOf(awm).createWidget(SlaWidgetProvider::class.java, R.layout.widget_layout)
        runService()
        assertTrue(alarms.isEmpty())
    }
}
