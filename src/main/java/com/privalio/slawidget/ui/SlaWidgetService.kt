/*
 * Runs as a short-lived foreground service that fetches SLA figures for one widget per start and
 * hands them to SlaWidgetProvider.updateWidget. requestUpdate starts it with a widget id, and
 * onStartCommand reads that id. fetchAndUpdate picks the code for the widget's current page from
 * shared preferences, and a coroutine performs the network call and the render. Each finished
 * fetch arms a five-minute exact alarm that broadcasts ACTION_REFRESH to the provider, which calls
 * requestUpdate again and so closes the refresh loop.
 */
package com.privalio.slawidget.ui

import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.appwidget.AppWidgetManager
import android.content.Context
import android.content.Intent
import android.os.IBinder
import androidx.core.app.NotificationCompat
import com.privalio.slawidget.api.ApiClient
import com.privalio.slawidget.util.PrefManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

/**
 * Each start fetches one page for one widget, renders it and arms the next refresh; the service stops
 * itself once no fetch is left.
 */
class SlaWidgetService : Service() {

    /**
     * SupervisorJob keeps one failed fetch from cancelling the scope for later ones. Fetches finish on
     * the main thread, which also delivers the starts, so the count below needs no lock.
     */
    private val scope = CoroutineScope(Dispatchers.Main + SupervisorJob())

    /** Fetches still running and the newest start; the service stops only when the last fetch ends. */
    private var running = 0
    private var lastStartId = 0

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        createNotificationChannel()
        // Goes foreground at creation because requestUpdate uses startForegroundService, which
        // requires startForeground to be called soon after. Later starts reuse this instance.
        startForeground(NOTIFICATION_ID, buildNotification())
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        lastStartId = startId
        // A null intent, or one without the extra, yields the invalid id and no fetch.
        val appWidgetId = intent?.getIntExtra(EXTRA_WIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID)
            ?: AppWidgetManager.INVALID_APPWIDGET_ID

        if (appWidgetId != AppWidgetManager.INVALID_APPWIDGET_ID) {
            fetchAndUpdate(appWidgetId)
        }

        // The system will not recreate the service after killing it; the alarms start it again
        // instead.
        return START_NOT_STICKY
    }

    private fun fetchAndUpdate(appWidgetId: Int) {
        val context = applicationContext
        val adminId = PrefManager.getAdminId(context)
        val loginType = PrefManager.getLoginType(context)
        val codes = PrefManager.getSelectedCodes(context)
        val names = PrefManager.getSelectedNames(context)
        // Nothing to show. Returning here arms no alarm, so this widget's refresh cycle stops
        // until another request arrives.
        if (adminId.isEmpty() || codes.isEmpty()) { stopSelf(); return }

        // Clamped because the code list may have shrunk since the index was stored: index 4 with 2
        // codes reads page 1. codes is non-empty here, so lastIndex is at least 0.
        val pageIdx = WidgetPrefManager.getPageIndex(context, appWidgetId).coerceIn(0, codes.lastIndex)
        val dpCode = codes[pageIdx]
        // Falls back to the code when the names list is shorter than the codes list.
        val dpName = names.getOrElse(pageIdx) { dpCode }

        // Counted before the launch so the decrement in finally always has a matching increment.
        running++
        scope.launch {
            try {
                val res = ApiClient.service.getSlaData(adminId, dpCode, loginType)
                // Any other result leaves the widget's previous views in place.
                if (res.result == "ok" && res.data != null) {
                    val d = res.data
                    val awm = AppWidgetManager.getInstance(context)
                    SlaWidgetProvider.updateWidget(
                        context, awm, appWidgetId, dpName,
                        d.remain, d.running, d.total_done, d.total_deny, d.accept_rate,
                        d.peaks.morning.done, d.peaks.morning.target, d.peaks.morning.pct,
                        d.peaks.afternoon.done, d.peaks.afternoon.target, d.peaks.afternoon.pct,
                        d.peaks.evening.done, d.peaks.evening.target, d.peaks.evening.pct,
                        d.peaks.night.done, d.peaks.night.target, d.peaks.night.pct,
                        pageIdx, codes.size,
                    )
                }
            } catch (_: Exception) {
            } finally {
                // Runs on success, failure and cancellation alike, so the five-minute cycle
                // continues after a failed fetch. Stopping with the newest start's id leaves the
                // service running if another start has arrived in the meantime.
                scheduleExact(context, appWidgetId)
                if (--running == 0) stopSelf(lastStartId)
            }
        }
    }

    private fun createNotificationChannel() {
        val channel = NotificationChannel(
            CHANNEL_ID,
            "SLA 위젯 갱신",
            NotificationManager.IMPORTANCE_MIN,
        ).apply {
            setShowBadge(false)
            description = "배민 SLA 위젯 백그라운드 갱신"
        }
        (getSystemService(NOTIFICATION_SERVICE) as NotificationManager)
            .createNotificationChannel(channel)
    }

    private fun buildNotification(): Notification =
        NotificationCompat.Builder(this, CHANNEL_ID)
            .setContentTitle("배민 SLA 위젯")
            .setContentText("실시간 데이터 갱신 중")
            .setSmallIcon(android.R.drawable.ic_menu_rotate)
            .setPriority(NotificationCompat.PRIORITY_MIN)
            .setSilent(true)
            .build()

    override fun onDestroy() {
        super.onDestroy()
        // Cancels fetches still running; their finally blocks still arm the next alarm.
        scope.cancel()
    }

    companion object {
        private const val EXTRA_WIDGET_ID = "widget_id"
        private const val CHANNEL_ID = "sla_widget_channel"
        private const val NOTIFICATION_ID = 1001

        fun requestUpdate(context: Context, appWidgetId: Int) {
            val intent = Intent(context, SlaWidgetService::class.java).apply {
                // The key has the same value as the provider's EXTRA_WIDGET_ID, so the service and
                // broadcasts read one extra.
                putExtra(EXTRA_WIDGET_ID, appWidgetId)
            }
            context.startForegroundService(intent)
        }

        fun scheduleExact(context: Context, appWidgetId: Int) {
            val am = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
            val intent = Intent(context, SlaWidgetProvider::class.java).apply {
                action = SlaWidgetProvider.ACTION_REFRESH
                putExtra(SlaWidgetProvider.EXTRA_WIDGET_ID, appWidgetId)
            }
            // Uses the same request code and ACTION_REFRESH action that onDeleted looks up.
            // Reusing the same PendingIntent replaces any alarm already set, so each widget has at
            // most one pending refresh.
            val pi = PendingIntent.getBroadcast(
                context,
                appWidgetId * 10 + 0,
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
            )
            // 5 * 60 * 1000 = 300000 ms from now. RTC_WAKEUP with setExactAndAllowWhileIdle lets
            // the alarm fire while the device is idle.
            val triggerAt = System.currentTimeMillis() + 5 * 60 * 1000L
            am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerAt, pi)
        }
    }
}
