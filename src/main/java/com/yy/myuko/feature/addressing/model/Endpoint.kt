/*
 * A single endpoint with protocol, port, priority and weight; host and ip are each nullable.
 */
package com.yy.myuko.feature.addressing.model

data class Endpoint(
    val protocol: String,
    val host: String?,
    val ip: String?,
    val port: Int,
    val priority: Int,
    val weight: Int,
)
