/*
 * Carries a channel id and a primary flag as one value.
 */
package com.yy.myuko.shared.presentation.screen.film

data class FilterRevalidation(val channelId: String, val isPrimary: Boolean)
