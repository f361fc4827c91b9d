/*
 * Holds an SLA reply: its result, and either SlaData or a message.
 */
package com.privalio.slawidget.model

data class SlaResponse(
    val result: String,
    val data: SlaData? = null,
    val message: String? = null
)
