/*
 * Defines a client plugin that rejects a request by throwing OfflineRequestException whenever the
 * configured online probe returns false, checking before the request pipeline's Before phase runs.
 */
package com.yy.myuko.component.ktor

import io.ktor.client.plugins.api.createClientPlugin
import io.ktor.client.request.HttpRequestPipeline
import io.ktor.util.pipeline.PipelinePhase

/**
 * Prevents request execution when [OfflineRequestGuardConfig.isOnline] reports
 * that the network is unavailable, by throwing [OfflineRequestException].
 */
val OfflineRequestGuard = createClientPlugin("OfflineRequestGuard", ::OfflineRequestGuardConfig) {
    // The probe is captured once at install time and called again for every request.
    val online = pluginConfig.isOnline

    // A dedicated phase placed ahead of Before makes this check run before any Before interceptor.
    client.requestPipeline.insertPhaseBefore(HttpRequestPipeline.Phases.Before, OfflineRequestGuardPhase)
    client.requestPipeline.intercept(OfflineRequestGuardPhase) {
        if (!online()) {
            throw OfflineRequestException()
        }
    }
}

private val OfflineRequestGuardPhase = PipelinePhase("OfflineRequestGuard")
