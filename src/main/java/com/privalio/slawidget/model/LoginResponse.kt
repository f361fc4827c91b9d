/*
 * Parsed login reply: result is non-null, while the other four fields are nullable.
 */
package com.privalio.slawidget.model

data class LoginResponse(
    val result: String,
    val admin_id: String? = null,
    val message: String? = null,
    val login_type: String? = null,
    val dp_codes: List<String>? = null
)
