/*
 * Holds the report gate's persisted state and the interface that loads and saves it.
 */
package com.yy.myuko.shared.data.diag

/**
 * 诊断上报门的持久状态：当天（[dayKey]）已报次数 [dayCount]，以及每个指纹上次上报的时刻。
 */
data class DiagGateState(
    val dayKey: Long,
    val dayCount: Int,
    val lastByFingerprint: Map<String, Long>,
)

/** [DiagGateState] 的存取；load 读不到或解不出时为 null。 */
interface DiagGateStore {
    fun load(): DiagGateState?

    fun save(state: DiagGateState)
}
