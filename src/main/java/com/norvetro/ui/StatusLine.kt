/*
 * Status text for display: a title, an optional subtitle, and an error flag.
 */
package com.norvetro.ui

data class StatusLine(
    val title: String,
    val subtitle: String?,
    val isError: Boolean = false,
)
