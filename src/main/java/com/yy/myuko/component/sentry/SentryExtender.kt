package com.yy.myuko.component.sentry

import co.touchlab.kermit.Logger
import com.yy.myuko.component.koin.KoinBootContext
import com.yy.myuko.component.koin.KoinLifecycleExtender
import io.sentry.kotlin.multiplatform.Sentry
import io.sentry.kotlin.multiplatform.SentryLevel

/**
 * Starts the Sentry SDK while configuring when sentry.enable is true and a sentry.dsn is given,
 * and routes Kermit logs into it as breadcrumbs; otherwise leaves Sentry off.
 */
class SentryExtender : KoinLifecycleExtender {
    override fun doConfiguring(context: KoinBootContext) {
        val properties = SentryProperties(
            enable = context.properties["sentry.enable"]?.toString()?.toBooleanStrictOrNull() ?: false,
            dsn = context.properties["sentry.dsn"]?.toString().orEmpty(),
            debug = context.properties["sentry.debug"]?.toString()?.toBooleanStrictOrNull() ?: false,
        )
        if (!properties.enable || properties.dsn.isBlank()) {
            Logger.withTag("SentryExtender").i { "sentry off" }
            return
        }
        Sentry.init { options ->
            options.dsn = properties.dsn
            options.debug = properties.debug
        }
        Logger.addLogWriter(SentryLogWriter(SentryLevel.INFO))
    }

    override fun doStopped(context: KoinBootContext) {
        if (Sentry.isEnabled()) Sentry.close()
    }
}
