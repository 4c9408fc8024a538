package com.yy.myuko.feature.riskcollector

/** Runs one risk collection cycle for [RiskScript] in [RiskCollectContext]. */
interface RiskCollectorEngine {
    suspend fun runCycle(script: RiskScript, context: RiskCollectContext): RiskCycleResult
}
