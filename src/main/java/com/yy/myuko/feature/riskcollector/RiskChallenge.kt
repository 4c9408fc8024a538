/*
 * A challenge with an id, a nonce, an optional script id and string parameters.
 */
package com.yy.myuko.feature.riskcollector

data class RiskChallenge(
    val id: String,
    val nonce: String,
    val scriptId: String?,
    val params: Map<String, String>
)
