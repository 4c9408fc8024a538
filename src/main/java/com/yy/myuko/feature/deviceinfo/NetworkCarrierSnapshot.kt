/*
 * Holds a required network label, with both operator strings defaulting to null.
 */
package com.yy.myuko.feature.deviceinfo

data class NetworkCarrierSnapshot(
    val net: String,
    val simOperator: String? = null,
    val networkOperator: String? = null
) {
    /**
     * An empty companion lets extension functions be declared on the type itself.
     */
    companion object
}
