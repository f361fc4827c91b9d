/*
 * The done and target counts plus the pct value for one peak period.
 */
package com.privalio.slawidget.model

data class PeakData(val done: Int, val target: Int, val pct: Int)
