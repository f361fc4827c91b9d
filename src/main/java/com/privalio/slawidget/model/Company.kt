/*
 * Holds one company's code and display name as the company list returns them.
 */
package com.privalio.slawidget.model

data class Company(val dp_code: String, val dp_name: String)
