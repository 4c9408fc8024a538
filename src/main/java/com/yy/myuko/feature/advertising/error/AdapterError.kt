/*
 * Describes an adapter failure by numeric code, external code string and message.
 */
package com.yy.myuko.feature.advertising.error

data class AdapterError(
    val errorCode: Int,
    val externalErrorCode: String,
    val message: String
)
