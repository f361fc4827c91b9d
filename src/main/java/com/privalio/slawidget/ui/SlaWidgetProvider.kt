/*
 * Renders an SLA progress widget and handles its buttons. Taps and alarms reach onReceive as
 * broadcasts carrying a widget id. Each one either asks SlaWidgetService for a fresh fetch or
 * first moves that widget's stored page index through the list of selected codes. The service
 * later calls updateWidget with the fetched numbers, which fills the layout, wires the arrow,
 * refresh and open actions, and pushes the views. Page indices are stored per widget in
 * WidgetPrefManager, but the code list comes from PrefManager, so every widget pages over the same
 * list. onDeleted removes the per-widget state and alarm.
 */
package com.privalio.slawidget.ui

import android.app.AlarmManager
import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.widget.RemoteViews
import com.privalio.slawidget.R
import com.privalio.slawidget.util.PrefManager
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class SlaWidgetProvider : AppWidgetProvider() {

    /**
     * Each widget is refreshed through the service rather than drawn here, because drawing needs
     * the fetched numbers.
     */
    override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
        appWidgetIds.forEach { SlaWidgetService.requestUpdate(context, it) }
    }

    override fun onReceive(context: Context, intent: Intent) {
        // Called first so the base class still routes system broadcasts to onUpdate and onDeleted.
        // Those carry no widget_id extra and stop at the next check, as does the no-op arrow
        // intent.
        super.onReceive(context, intent)
        val appWidgetId = intent.getIntExtra(EXTRA_WIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID)
        if (appWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) return

        when (intent.action) {
            ACTION_REFRESH -> SlaWidgetService.requestUpdate(context, appWidgetId)

            ACTION_PREV -> {
                val codes = PrefManager.getSelectedCodes(context)
                // With one code or none there is no other page, so the tap changes nothing.
                if (codes.size <= 1) return
                val cur = WidgetPrefManager.getPageIndex(context, appWidgetId)
                // Wraps backwards: with 3 codes, index 0 becomes (0 - 1 + 3) % 3 = 2. Adding the
                // size keeps the left operand non-negative.
                val prev = (cur - 1 + codes.size) % codes.size
                WidgetPrefManager.setPageIndex(context, appWidgetId, prev)
                SlaWidgetService.requestUpdate(context, appWidgetId)
            }

            ACTION_NEXT -> {
                val codes = PrefManager.getSelectedCodes(context)
                if (codes.size <= 1) return
                val cur = WidgetPrefManager.getPageIndex(context, appWidgetId)
                // Wraps forwards: with 3 codes, index 2 becomes 0. A stale index past the end,
                // such as 5, also lands in range (6 % 3 = 0).
                val next = (cur + 1) % codes.size
                WidgetPrefManager.setPageIndex(context, appWidgetId, next)
                SlaWidgetService.requestUpdate(context, appWidgetId)
            }
        }
    }

    override fun onDeleted(context: Context, appWidgetIds: IntArray) {
        // Drop the stored page index of removed widgets and cancel their refresh alarms, found by
        // the request code and action that SlaWidgetService.scheduleExact armed them with.
        val am = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        appWidgetIds.forEach {
            WidgetPrefManager.clearPageIndex(context, it)
            PendingIntent.getBroadcast(
                context, it * 10 + 0,
                Intent(context, SlaWidgetProvider::class.java).setAction(ACTION_REFRESH),
                PendingIntent.FLAG_NO_CREATE or PendingIntent.FLAG_IMMUTABLE
            )?.let(am::cancel)
        }
    }

    companion object {
        const val EXTRA_WIDGET_ID = "widget_id"
        const val ACTION_PREV    = "com.privalio.slawidget.ACTION_PREV"
        const val ACTION_NEXT    = "com.privalio.slawidget.ACTION_NEXT"
        const val ACTION_REFRESH = "com.privalio.slawidget.ACTION_REFRESH"

        /**
         * Builds the whole widget from scratch on each call, so every view and click action must
         * be set here. The pct values are percentages and pageIdx is zero-based.
         */
        fun updateWidget(
            context: Context,
            appWidgetManager: AppWidgetManager,
            appWidgetId: Int,
            dpName: String,
            remain: Int, running: Int, totalDone: Int, totalDeny: Int, acceptRate: Int,
            mDone: Int, mTarget: Int, mPct: Int,
            aDone: Int, aTarget: Int, aPct: Int,
            eDone: Int, eTarget: Int, ePct: Int,
            nDone: Int, nTarget: Int, nPct: Int,
            pageIdx: Int, pageTotal: Int
        ) {
            val views = RemoteViews(context.packageName, R.layout.widget_layout)
            // Time of this render in the device's default zone, shown as the last update.
            val now = SimpleDateFormat("HH:mm", Locale.KOREA).format(Date())

            views.setTextViewText(R.id.wDpName, dpName)
            views.setTextViewText(R.id.wLastUpdate, now)
            // A remain at or below zero selects the finished message.
            views.setTextViewText(R.id.wGreeting, if (remain <= 0) "🎉 오늘 목표 달성!" else "오늘 목표 진행중...")
            views.setTextViewText(R.id.wRunning, "운행중 ${running}명")
            // Denials are appended only when positive: 12 done and 2 denied show as 12건(-2).
            val denyStr = if (totalDeny > 0) "(-$totalDeny)" else ""
            views.setTextViewText(R.id.wAcceptDone, "총 ${totalDone}건$denyStr")
            views.setTextViewText(R.id.wAcceptRate, "$acceptRate%")

            fun setBar(barId: Int, countId: Int, statusId: Int, done: Int, target: Int, pct: Int) {
                // The bar is clamped to 0..100, so 130 fills it and -5 empties it. The status uses
                // the raw pct, and a zero target never shows success even at 100.
                views.setProgressBar(barId, 100, pct.coerceIn(0, 100), false)
                views.setTextViewText(countId, "$done/${target}건")
                views.setTextViewText(statusId, if (target > 0 && pct >= 100) "✓성공" else "")
            }

            setBar(R.id.wBarMorning, R.id.wCountMorning, R.id.wStatusMorning, mDone, mTarget, mPct)
            setBar(R.id.wBarAfternoon, R.id.wCountAfternoon, R.id.wStatusAfternoon, aDone, aTarget, aPct)
            setBar(R.id.wBarEvening, R.id.wCountEvening, R.id.wStatusEvening, eDone, eTarget, ePct)
            setBar(R.id.wBarNight, R.id.wCountNight, R.id.wStatusNight, nDone, nTarget, nPct)

            // Shown one-based, so page 0 of 3 reads 1 / 3.
            views.setTextViewText(R.id.wPageIndicator, "${pageIdx + 1} / $pageTotal")

            if (pageTotal <= 1) {
                // Transparent arrows vanish but keep their space in the layout.
                views.setTextColor(R.id.wBtnPrev, Color.TRANSPARENT)
                views.setTextColor(R.id.wBtnNext, Color.TRANSPARENT)
                // Request codes are appWidgetId * 10 plus a slot: 0 refresh, 1 prev, 2 next, 3
                // open, 9 no-op. Widget 7 uses 70 to 73 and 79. Extras do not make PendingIntents
                // distinct, so per-widget codes keep one widget's intent from overwriting
                // another's widget_id. This intent has no action or id, so onReceive ignores it.
                val noop = PendingIntent.getBroadcast(
                    context, appWidgetId * 10 + 9,
                    Intent(context, SlaWidgetProvider::class.java),
                    PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
                )
                views.setOnClickPendingIntent(R.id.wBtnPrev, noop)
                views.setOnClickPendingIntent(R.id.wBtnNext, noop)
            } else {
                views.setTextColor(R.id.wBtnPrev, Color.WHITE)
                views.setTextColor(R.id.wBtnNext, Color.WHITE)

                val prevPi = PendingIntent.getBroadcast(
                    context, appWidgetId * 10 + 1,
                    Intent(context, SlaWidgetProvider::class.java).apply {
                        action = ACTION_PREV
                        putExtra(EXTRA_WIDGET_ID, appWidgetId)
                    },
                    PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
                )
                views.setOnClickPendingIntent(R.id.wBtnPrev, prevPi)

                val nextPi = PendingIntent.getBroadcast(
                    context, appWidgetId * 10 + 2,
                    Intent(context, SlaWidgetProvider::class.java).apply {
                        action = ACTION_NEXT
                        putExtra(EXTRA_WIDGET_ID, appWidgetId)
                    },
                    PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
                )
                views.setOnClickPendingIntent(R.id.wBtnNext, nextPi)
            }

            // Tapping the greeting opens the main screen.
            val openPi = PendingIntent.getActivity(
                context, appWidgetId * 10 + 3,
                Intent(context, MainActivity::class.java),
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )
            views.setOnClickPendingIntent(R.id.wGreeting, openPi)

            // Replaces the widget's views in full.
            appWidgetManager.updateAppWidget(appWidgetId, views)
        }
    }
}
