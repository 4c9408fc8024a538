package com.yy.myuko.feature.riskcollector

/** Runs a collection [RiskScript] against a [RiskCollectContext] and returns its signals. */
interface RiskScriptRunner {
    suspend fun collect(script: RiskScript, context: RiskCollectContext): Map<String, String>
}
