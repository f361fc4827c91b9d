/*
 * Parsed company reply: a non-null result plus an optional company list and message.
 */
package com.privalio.slawidget.model

data class CompanyResponse(
    val result: String,
    val list: List<Company>? = null,
    val message: String? = null
)
