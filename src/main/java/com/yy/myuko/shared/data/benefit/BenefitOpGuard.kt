package com.yy.myuko.shared.data.benefit

import com.yy.myuko.shared.domain.benefit.BenefitOpGates

/**
 * 探测服务端支持哪些权益操作，并把结果（[BenefitOpGates]）交给 [onConsumed]。
 * [opCheck] 对不支持的操作为 false，未能判定为 null：读与查单在未判定时放行，买与激活须确知支持。
 * 探测成功一次后不再重复。
 */
class BenefitOpGuard(
    private val opCheck: suspend (String) -> Boolean?,
    private val onConsumed: (BenefitOpGates) -> Unit,
) {
    @kotlin.concurrent.Volatile
    private var probed: BenefitOpGates? = null

    suspend fun gates(): BenefitOpGates {
        probed?.let { return it }
        val buy = opCheck("benefit.buy")
        val gates = BenefitOpGates(
            readable = opCheck("benefit.catalog") != false,
            orderQueryable = opCheck("benefit.order") != false,
            buyable = buy == true,
            activatable = opCheck("benefit.activate") == true,
        )
        // Nothing is kept while the probe had no answer, so the next call asks again.
        if (buy != null) probed = gates
        onConsumed(gates)
        return gates
    }
}
