/*
 * Holds one piece of text and whether it is highlighted, which defaults to false.
 */
package com.yy.myuko.shared.domain.auth.model

data class AuthTextSegment(
    val text: String,
    val highlighted: Boolean = false,
)
