package com.yy.myuko.component.sentry

/**
 * SDK-agnostic entry of the diagnostics sink: [DiagSentryBoot] installs a [Backend] once the SDK
 * is up; until then [send] drops events and [ready] is false.
 */
object DiagSentry {
    interface Backend {
        fun capture(event: DiagSentryEvent): Boolean
        fun drainOutbox()
        fun status(): Map<String, String>
    }

    @Volatile
    private var backend: Backend? = null

    val ready: Boolean get() = backend != null

    fun install(backend: Backend) {
        this.backend = backend
    }

    /** False when no backend is installed or the capture throws. */
    fun send(event: DiagSentryEvent): Boolean =
        runCatching { backend?.capture(event) ?: false }.getOrDefault(false)

    fun status(): Map<String, String> =
        backend?.let { runCatching { it.status() }.getOrNull() } ?: mapOf("sentry" to "off")
}
