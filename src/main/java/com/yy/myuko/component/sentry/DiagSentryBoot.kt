/*
 * Sets up the Sentry Android SDK so that its envelopes leave through DiagSentryTransport and
 * DiagEnvelopeDelivery to the endpoints parsed from the primary and backup DSNs, with a DiagOutbox
 * on disk as spill. init parses the endpoints, configures the SDK with most automatic capture
 * turned off, and redacts events and breadcrumbs before they are sent. The transport factory
 * stores its transport in a local variable, which init reads after SentryAndroid.init returns. It
 * then registers a Backend with DiagSentry, adds a Kermit log writer and starts an outbox drain.
 * init always returns a status map and reports any failure as "off" with a reason.
 */
package com.yy.myuko.component.sentry

import android.content.Context
import co.touchlab.kermit.Logger
import io.sentry.Attachment
import io.sentry.Hint
import io.sentry.Sentry
import io.sentry.SentryEvent
import io.sentry.android.core.SentryAndroid
import io.sentry.android.core.SentryAndroidOptions
import io.sentry.kotlin.multiplatform.SentryLevel
import io.sentry.protocol.Message
import io.sentry.protocol.SentryId

/**
 * Boots the Sentry Android SDK with a custom transport: envelopes go through
 * DiagSentryTransport → DiagEnvelopeDelivery to the endpoints parsed from the
 * configured DSNs, with the file-backed DiagOutbox as spill.
 *
 * Redaction: beforeSend / beforeBreadcrumb pass text through the configured
 * redaction. Best-effort and never throws.
 */
object DiagSentryBoot {
    private val log = Logger.withTag("DiagSentry")

    /**
     * Apply redaction to the event message, exception values and breadcrumb
     * messages before send.
     */
    private fun redactEvent(event: SentryEvent, f: (String) -> String): SentryEvent {
        // The event is changed in place and the same instance is returned. Only non-null strings
        // reach f, and null fields stay null.
        event.message?.let { m ->
            m.formatted?.let { m.formatted = f(it) }
            m.message?.let { m.message = f(it) }
        }
        // Only each exception's value text is redacted; stack frames, types and other fields are
        // left unchanged.
        event.exceptions?.forEach { e -> e.value?.let { e.value = f(it) } }
        event.breadcrumbs?.forEach { b -> b.message?.let { b.message = f(it) } }
        return event
    }

    fun init(
        context: Context,
        config: DiagSentryConfig,
    ): Map<String, String> {
        // The primary endpoint is kept in its own variable so the raw DSN given to the SDK below
        // can prefer it.
        val primary = DiagEndpoint.parse("primary", config.dsnPrimary)
        // listOfNotNull drops any DSN that DiagEndpoint.parse rejects, so the list holds zero, one
        // or two endpoints, with the primary first.
        val endpoints = listOfNotNull(
            primary,
            DiagEndpoint.parse("backup", config.dsnBackup),
        )
        // This returns before the outbox is created or the SDK is touched.
        if (endpoints.isEmpty()) {
            // No usable DSN: Sentry stays cleanly disabled.
            return mapOf("sentry" to "off", "sentry_reason" to "no_dsn")
        }
        // The SDK requires a DSN on its options; use the raw DSN of the
        // primary endpoint, else the backup one.
        val sdkDsn = (if (primary != null) config.dsnPrimary else config.dsnBackup)!!.trim()
        // The outbox uses its default caps. It is shared by the delivery, which spills to it, and
        // by Backend.status, which reports its size.
        val outbox = DiagOutbox(config.outboxDir)
        // The transport factory lambda assigns this variable. It stays null if the factory is
        // never invoked.
        var transport: DiagSentryTransport? = null
        return try {
            SentryAndroid.init(context) { options: SentryAndroidOptions ->
                options.dsn = sdkDsn
                options.environment = config.environment
                options.release = config.release
                options.isEnableNdk = config.enableNdk
                options.isAnrEnabled = true
                options.isReportHistoricalAnrs = false
                // The SDK installs no uncaught-exception handler, so Java crashes are not reported
                // by the SDK itself.
                options.isEnableUncaughtExceptionHandler = false
                // Tracing, profiling, app-start profiling and session replay are all sampled at
                // zero.
                options.tracesSampleRate = 0.0
                options.profilesSampleRate = 0.0
                options.isEnableAppStartProfiling = false
                options.sessionReplay.sessionSampleRate = 0.0
                options.sessionReplay.onErrorSampleRate = 0.0
                options.isAttachScreenshot = false
                options.isAttachViewHierarchy = false
                options.isSendDefaultPii = false
                options.isEnableAutoSessionTracking = false
                options.isSendClientReports = false
                options.isEnableExternalConfiguration = false
                options.isEnableRootCheck = false
                // Breadcrumbs: automatic activity/system-event/app-component
                // crumbs off; keep lifecycle + network crumbs.
                options.isEnableAutoActivityLifecycleTracing = false
                options.isEnableFramesTracking = false
                options.isEnableSystemEventBreadcrumbs = false
                options.isEnableAppComponentBreadcrumbs = false
                options.isEnableNetworkEventBreadcrumbs = true
                options.isEnableAppLifecycleBreadcrumbs = true
                options.isEnableActivityLifecycleBreadcrumbs = true
                options.maxBreadcrumbs = 100
                options.maxCacheItems = 50
                // Every event passes through redaction. Because the callback always returns the
                // event, beforeSend never drops one.
                options.beforeSend = io.sentry.SentryOptions.BeforeSendCallback { event, _ ->
                    redactEvent(event, config.redact)
                }
                // The message and the String values in the data map are redacted, other values are
                // left as they are, and the crumb is always kept.
                options.beforeBreadcrumb = io.sentry.SentryOptions.BeforeBreadcrumbCallback { crumb, _ ->
                    crumb.message?.let { crumb.message = config.redact(it) }
                    // Redact string values of the data map in place.
                    for (entry in crumb.data.entries) {
                        val v = entry.value
                        if (v is String) entry.setValue(config.redact(v))
                    }
                    crumb
                }
                // The client name falls back to "myuko-diag" and goes into each postEnvelope call.
                options.setTransportFactory { opts, _ ->
                    val name = opts.sentryClientName ?: "myuko-diag"
                    val delivery = DiagEnvelopeDelivery(
                        endpoints = endpoints,
                        outbox = outbox,
                        deliver = { endpoint, body ->
                            postEnvelope(endpoint, body, name)
                        },
                    )
                    val created = DiagSentryTransport(opts, delivery)
                    transport = created
                    created
                }
            }
            // SentryAndroid.init can finish without enabling the SDK; that case is reported as
            // init_disabled.
            if (!Sentry.isEnabled()) {
                return mapOf("sentry" to "off", "sentry_reason" to "init_disabled")
            }
            // t may be null, and both the drain call and Backend accept a null transport.
            val t = transport
            // Register the backend so DiagSentry captures go through the
            // installed SDK.
            DiagSentry.install(Backend(t, outbox, config.enableNdk, endpoints.size))
            // Route Kermit logs into Sentry from INFO up.
            Logger.addLogWriter(SentryLogWriter(SentryLevel.INFO))
            t?.drainOutboxAsync()
            log.i { "diag_sentry init ok endpoints=${endpoints.size} ndk=${config.enableNdk}" }
            DiagSentry.status()
        } catch (e: Throwable) {
            // Best-effort: never crash the caller.
            log.w { "diag_sentry init failed ${e::class.simpleName}" }
            // The reason carries the exception's class name, for example
            // "init_failed:IllegalStateException".
            mapOf("sentry" to "off", "sentry_reason" to "init_failed:${e::class.simpleName}")
        }
    }

    /** DiagSentry backend backed by the Sentry SDK. */
    class Backend(
        private val transport: DiagSentryTransport?,
        private val outbox: DiagOutbox,
        private val ndk: Boolean,
        private val endpointCount: Int,
    ) : DiagSentry.Backend {
        /**
         * Each call builds a new SentryEvent at WARNING level, whatever the input. A return of
         * true means the SDK gave back an id other than the empty id.
         */
        override fun capture(event: DiagSentryEvent): Boolean {
            val ev = SentryEvent()
            ev.message = Message().also { it.formatted = event.message }
            ev.level = io.sentry.SentryLevel.WARNING
            ev.logger = "diag"
            ev.fingerprints = event.fingerprint
            for ((k, v) in event.tags) ev.setTag(k, v)
            for ((k, v) in event.contexts) ev.contexts.put(k, v)
            // The attachment text is encoded as UTF-8 and sent as text/plain. With no attachment,
            // an empty Hint is passed.
            val hint = event.attachment?.let {
                Hint.withAttachment(
                    Attachment(it.encodeToByteArray(), event.attachmentName, "text/plain"),
                )
            } ?: Hint()
            return Sentry.captureEvent(ev, hint) != SentryId.EMPTY_ID
        }

        override fun drainOutbox() {
            transport?.drainOutboxAsync()
        }

        /**
         * outbox reads "-1" if listing the directory throws. ndk reflects only the config flag,
         * and last_via is "none" when there is no transport or no recorded delivery.
         */
        override fun status(): Map<String, String> = mapOf(
            "sentry" to "on",
            "ndk" to if (ndk) "on" else "unavailable",
            "endpoints" to endpointCount.toString(),
            "outbox" to runCatching { outbox.size() }.getOrDefault(-1).toString(),
            "last_via" to (transport?.lastDeliveredVia ?: "none"),
        )
    }
}
