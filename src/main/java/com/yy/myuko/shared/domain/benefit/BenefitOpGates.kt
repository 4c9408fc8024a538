/*
 * Flags for which benefit RPC operations may be used. The unprobed defaults allow reads and order
 * queries but not buying or activating.
 */
package com.yy.myuko.shared.domain.benefit

/**
 * 各 RPC 操作是否可用：readable / orderQueryable / buyable / activatable。
 */
data class BenefitOpGates(
    val readable: Boolean = true,
    val orderQueryable: Boolean = true,
    val buyable: Boolean = false,
    val activatable: Boolean = false,
) {
    companion object {
        val AllSupported = BenefitOpGates(buyable = true, activatable = true)
        val Unprobed = BenefitOpGates()
    }
}
