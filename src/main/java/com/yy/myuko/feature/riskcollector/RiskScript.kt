/*
 * Describes a downloadable risk script with its code, version, optional checksum and entry name.
 */
package com.yy.myuko.feature.riskcollector

data class RiskScript(
    val id: String,
    val version: Long,
    val code: String,
    val entry: String = "collect",
    val checksum: String? = null,
) {
    companion object
}
