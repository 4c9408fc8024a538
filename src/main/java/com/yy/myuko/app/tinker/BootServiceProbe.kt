/*
 * Holds one service's probe counts and failures; ok needs a direct success or impls all loading.
 */
package com.yy.myuko.app.tinker

data class BootServiceProbe(
    val service: String,
    val serviceFiles: Int,
    val impls: List<String>,
    val loadFailures: List<String>,
    val directOk: Boolean = false,
) {
    val ok: Boolean get() = directOk || (impls.isNotEmpty() && loadFailures.isEmpty())
}
