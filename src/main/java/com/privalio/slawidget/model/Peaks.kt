/*
 * Groups four PeakData values, one each for morning, afternoon, evening and night.
 */
package com.privalio.slawidget.model

data class Peaks(
    val morning:   PeakData,
    val afternoon: PeakData,
    val evening:   PeakData,
    val night:     PeakData
)
