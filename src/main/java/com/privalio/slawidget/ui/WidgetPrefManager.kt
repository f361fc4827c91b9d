/*
 * Keeps each widget's page in its own preferences file, with one key per widget id.
 */
package com.privalio.slawidget.ui

import android.content.Context
import android.content.SharedPreferences

/** 위젯별 현재 페이지(선택 업체 인덱스)를 위젯 id 단위로 저장한다. */
object WidgetPrefManager {
    private const val PREF_NAME = "privalio_sla_widget_pages"
    private const val KEY_PAGE_PREFIX = "page_index_"

    private fun prefs(ctx: Context): SharedPreferences =
        ctx.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)

    /**
     * An unset or cleared id reads as 0, the first page; widget 7 uses key page_index_7.
     */
    fun getPageIndex(ctx: Context, appWidgetId: Int): Int =
        prefs(ctx).getInt(KEY_PAGE_PREFIX + appWidgetId, 0)

    /**
     * Stores the index as given, with no range check here.
     */
    fun setPageIndex(ctx: Context, appWidgetId: Int, index: Int) {
        prefs(ctx).edit().putInt(KEY_PAGE_PREFIX + appWidgetId, index).apply()
    }

    fun clearPageIndex(ctx: Context, appWidgetId: Int) {
        prefs(ctx).edit().remove(KEY_PAGE_PREFIX + appWidgetId).apply()
    }
}
