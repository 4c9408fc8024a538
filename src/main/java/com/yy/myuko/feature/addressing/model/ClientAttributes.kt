/*
 * Optional client descriptors; each one is nullable and defaults to null, so callers can supply
 * any subset.
 */
package com.yy.myuko.feature.addressing.model

data class ClientAttributes(
    val region: String? = null,
    val isp: String? = null,
    val version: String? = null,
    val channel: String? = null,
    val deviceId: String? = null,
)
