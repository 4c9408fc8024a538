/*
 * A data class holding two strings, equal when both match.
 */
package com.yy.myuko.core.ui.foundation.widgets

data class LastGoodImage(
    val data: String,
    val diskKey: String,
)
