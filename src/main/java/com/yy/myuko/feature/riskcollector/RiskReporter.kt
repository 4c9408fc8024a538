package com.yy.myuko.feature.riskcollector

/** Uploads a [RiskReport] and returns the server's answer. */
interface RiskReporter {
    suspend fun upload(report: RiskReport): RiskServerResponse
}
