/*
 * Error value requiring a message; code may be null, adnMessages optional.
 */
package com.yy.myuko.feature.ad.adapter.advertising

data class AdvertisingPortError(
    val code: String?,
    val message: String,
    val adnMessages: String = "",
)
