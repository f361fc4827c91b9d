/*
 * Holds the latest-version reply that UpdateManager compares against the installed version code.
 */
package com.privalio.slawidget.model

data class VersionResponse(
    val result: String,
    val version_code: Long = 0,
    val version_name: String? = null,
    val download_url: String? = null
)
