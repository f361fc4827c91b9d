/*
 * SLA snapshot for one dp_code: today's running, set, remaining, done and denied counts, accept
 * rate, weekly figures and per-period Peaks.
 */
package com.privalio.slawidget.model

data class SlaData(
    val dp_code      : String,
    val dp_name      : String,
    val today        : String,
    val running      : Int,
    val set_count    : Int,
    val remain       : Int,
    val total_done   : Int,
    val total_deny   : Int,
    val accept_rate  : Int,
    val week_allow   : Int,
    val week_done    : Int,
    val week_complete: Int,
    val peaks        : Peaks
)
