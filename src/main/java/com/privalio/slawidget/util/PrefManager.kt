/*
 * Keeps login identity and selected companies in one private SharedPreferences file, storing each
 * list as a comma-joined string and splitting it back on read. An empty stored string reads back
 * as null or an empty list rather than a list holding one empty entry. Logout wipes the whole
 * file, selections included.
 */
package com.privalio.slawidget.util

import android.content.Context
import android.content.SharedPreferences

object PrefManager {
    private const val PREF_NAME = "privalio_sla_widget"
    private const val KEY_ADMIN_ID = "admin_id"
    private const val KEY_LOGIN_TYPE = "login_type"
    private const val KEY_AUTH_CODES = "auth_dp_codes"
    private const val KEY_DP_CODES = "selected_dp_codes"
    private const val KEY_DP_NAMES = "selected_dp_names"

    private fun prefs(ctx: Context): SharedPreferences =
        ctx.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)

    // --- 로그인 ---

    fun saveLogin(ctx: Context, adminId: String, loginType: String, authCodes: List<String>?) {
        prefs(ctx).edit()
            .putString(KEY_ADMIN_ID, adminId)
            .putString(KEY_LOGIN_TYPE, loginType)
            .putString(KEY_AUTH_CODES, authCodes?.joinToString(",") ?: "")
            .apply()
    }

    fun getAdminId(ctx: Context): String = prefs(ctx).getString(KEY_ADMIN_ID, "") ?: ""
    fun isLoggedIn(ctx: Context): Boolean = getAdminId(ctx).isNotEmpty()
    fun getLoginType(ctx: Context): String = prefs(ctx).getString(KEY_LOGIN_TYPE, "admin") ?: "admin"

    fun getAuthCodes(ctx: Context): List<String>? {
        // Admin logins, and the default when no type was saved, always get null whatever codes are
        // stored.
        if (getLoginType(ctx) == "admin") return null
        val raw = prefs(ctx).getString(KEY_AUTH_CODES, "") ?: ""
        return if (raw.isEmpty()) null else raw.split(",")
    }

    fun logout(ctx: Context) {
        // Clears every key, so the selected companies are dropped along with the login.
        prefs(ctx).edit().clear().apply()
    }

    // --- 선택된 업체 (복수) ---

    fun saveSelectedCompanies(ctx: Context, codes: List<String>, names: List<String>) {
        // Codes and names go under separate keys and are matched only by position, so both lists
        // should keep the same order.
        prefs(ctx).edit()
            .putString(KEY_DP_CODES, codes.joinToString(","))
            .putString(KEY_DP_NAMES, names.joinToString(","))
            .apply()
    }

    fun getSelectedCodes(ctx: Context): List<String> {
        val raw = prefs(ctx).getString(KEY_DP_CODES, "") ?: ""
        // Checked first because "".split(",") would give [""]; "A,B" gives ["A", "B"].
        return if (raw.isEmpty()) emptyList() else raw.split(",")
    }

    fun getSelectedNames(ctx: Context): List<String> {
        val raw = prefs(ctx).getString(KEY_DP_NAMES, "") ?: ""
        return if (raw.isEmpty()) emptyList() else raw.split(",")
    }

    fun hasSelectedCompanies(ctx: Context): Boolean = getSelectedCodes(ctx).isNotEmpty()
}
