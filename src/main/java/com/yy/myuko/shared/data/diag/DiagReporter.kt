package com.yy.myuko.shared.data.diag

import com.yy.myuko.api.secure.ServerClockOffset
import com.yy.myuko.business.base.error.DomainError
import com.yy.myuko.business.base.error.GenericError
import com.yy.myuko.business.base.error.UserFacingErrors
import com.yy.myuko.component.ktor.addressing.rdic.RdicCallRecord
import com.yy.myuko.component.ktor.addressing.rdic.RdicCallTrace
import com.yy.myuko.component.ktor.addressing.rdic.RdicChannelSignal
import com.yy.myuko.component.ktor.addressing.rdic.RdicChannelSignalKind
import com.yy.myuko.component.ktor.addressing.rdic.RdicChannelSignals
import com.yy.myuko.component.ktor.addressing.rdic.RdicFirstScreenGate
import com.yy.myuko.component.sentry.DiagSentry
import com.yy.myuko.component.sentry.DiagSentryEvent
import com.yy.myuko.core.platform.logger
import com.yy.myuko.core.ui.foundation.widgets.toast.ToastShown
import com.yy.myuko.shared.presentation.widget.PageFailureShown
import kotlin.random.Random
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Diagnostics reporter. Owns the deterministic caller-side gate: the trigger filter from the
 * current [DiagConfig], the per-fingerprint dedupe window, the daily report cap and the
 * probability sampler. Events that pass are built and handed to the Sentry sink.
 *
 * Every entry point except [report] and [checkPull] is non-suspending (it launches on [scope]),
 * so call sites cannot stall their real flows. A failing report is contained: it writes one
 * local warning and is swallowed.
 */
class DiagReporter(
    private val facts: DiagFacts,
    private val ring: () -> RingLog?,
    private val identity: suspend () -> DiagIdentity,
    private val pullStore: DiagPullStore,
    private val scope: CoroutineScope,
    private val send: (DiagSentryEvent) -> Boolean = DiagSentry::send,
    private val sinkReady: () -> Boolean = { DiagSentry.ready },
    private val sinkStatus: () -> Map<String, String> = DiagSentry::status,
    private val now: () -> Long = System::currentTimeMillis,
    private val random: () -> Double = { Random.nextDouble() },
    /** Bounded recent-RDIC trail ([DiagRdicTrail]). */
    private val trail: DiagRdicTrail = DiagRdicTrail(),
    /** Durable gate window ([DiagGateStore]); null keeps the gate purely in-memory. */
    private val gateStore: DiagGateStore? = null,
    /** Current first-screen gate snapshot fields. */
    private val firstScreenGate: () -> Map<String, String> =
        { RdicFirstScreenGate.process.diagFields() },
) {
    private val log = logger("Diag")
    private val lock = Any()

    // Gate state, guarded by [lock].
    private val lastByFingerprint = HashMap<String, Long>()
    // -1 never equals a day index for a non-negative clock, so the first gate call resets the
    // count unless a loaded state already matches today.
    private var dayKey = -1L
    private var dayCount = 0

    // Durable-gate state. The gate state mutates under [lock], but the disk write runs outside
    // it; [saveLock] orders the commits by [gateSeq] so an older snapshot never lands after a
    // newer one.
    private var gateLoaded = false
    // gateSeq and savedSeq both start at 0 and the first snapshot gets 1, so the first save always
    // passes the seq check in persistGate.
    private var gateSeq = 0L
    private var savedSeq = 0L
    private val saveLock = Any()

    // Volatile so a reporter coroutine sees a config swapped from another thread.
    @Volatile
    var config: DiagConfig = DiagConfig()

    /** Bounded FIFO of recently mapped user-facing errors, backing the shown-failure correlation. */
    private val recentMapped = ArrayDeque<MappedError>()

    /**
     * A mapped user-facing error. [message] is the visible text, so a shown failure can be
     * correlated by exact string.
     */
    class MappedError(
        val layer: String,
        val code: String,
        val domain: String,
        val message: String,
        val atMs: Long,
    )

    /**
     * Evaluate and, if the gate allows, build + send one event. Returns the outcome; product
     * call sites use the non-suspending [fire] instead.
     */
    suspend fun report(
        trigger: DiagTrigger,
        layer: String,
        code: String,
        op: String? = null,
        detail: String? = null,
        /** Bypass the config trigger filter and the gate. */
        force: Boolean = false,
    ): DiagOutcome {
        // The config is read once per report, so a concurrent swap cannot mix the enabled flag,
        // trigger filter and gate limits from two configs.
        val patch = config
        if (!patch.enabled) return DiagOutcome.DISABLED
        if (!force) {
            if (trigger.key in patch.disabledTriggers) return DiagOutcome.TRIGGER_OFF
            val outcome = gate(fingerprint(trigger, layer, code, op), patch)
            if (outcome != null) return outcome
        }

        // An identity failure yields null ids, and the tags then omit deviceId and userId.
        val id = runCatching { identity() }.getOrDefault(DiagIdentity(null, null))
        // PULL/EXPORT always attach a larger ring tail; other triggers only when both the trigger
        // and the config allow it.
        val attach = when (trigger) {
            // PULL and EXPORT ignore attachLog and attachEnabled and take the larger tail.
            DiagTrigger.PULL, DiagTrigger.EXPORT -> ring()?.tail(1_126_400)
            else -> if (trigger.attachLog && patch.attachEnabled) ring()?.tail(262_144) else null
        }
        val event = buildEvent(trigger, layer, code, op, detail, id, attach)

        // send is not called while the sink is not ready. A throwing send counts as LOCAL_ONLY,
        // not as a failed report.
        val inSentry = sinkReady() && runCatching { send(event) }.getOrDefault(false)
        val outcome = if (inSentry) DiagOutcome.SENT else DiagOutcome.LOCAL_ONLY
        log.i {
            "diag_event trigger=${trigger.key} layer=$layer code=$code op=${op ?: "-"} " +
                "sink=${if (inSentry) "sentry" else "local"} attach=${attach?.length ?: 0}"
        }
        return outcome
    }

    // A null op and an empty op give the same fingerprint.
    private fun fingerprint(trigger: DiagTrigger, layer: String, code: String, op: String?): String =
        "${trigger.key}|$layer|$code|${op ?: ""}"

    /**
     * The deterministic gate: dedupe window first, then the UTC-day cap, then the probability
     * sampler. Returns null when the report may proceed; persists the resulting gate snapshot
     * outside [lock].
     */
    private fun gate(key: String, patch: DiagConfig): DiagOutcome? {
        val (outcome, pending) = gateLocked(key, patch)
        if (pending != null) persistGate(pending)
        return outcome
    }

    private fun gateLocked(
        key: String,
        patch: DiagConfig,
    ): Pair<DiagOutcome?, Pair<Long, DiagGateState>?> = synchronized(lock) {
        // The durable gate window is loaded once, on the first gate call; a failed load leaves
        // the in-memory state as is.
        if (!gateLoaded) {
            // Set before loading, so a throwing or null load is not retried on later gate calls.
            gateLoaded = true
            val state = runCatching { gateStore?.load() }.getOrNull()
            if (state != null) {
                dayKey = state.dayKey
                dayCount = state.dayCount
                lastByFingerprint.putAll(state.lastByFingerprint)
            }
        }
        val nowMs = now()
        // The UTC day index, for example 172_800_000 ms gives day 2. Crossing midnight UTC resets
        // the count before the cap check.
        val day = nowMs / 86_400_000L
        if (day != dayKey) {
            dayKey = day
            dayCount = 0
        }
        val last = lastByFingerprint[key]
        // DEDUPED and DAILY_CAP return no snapshot, so nothing is persisted and the stored
        // timestamp is not refreshed. Repeats do not extend the window.
        if (last != null && nowMs - last < patch.dedupeWindowMs) {
            DiagOutcome.DEDUPED to null
        } else if (dayCount >= patch.dailyMax) {
            DiagOutcome.DAILY_CAP to null
        } else {
            // The timestamp is recorded before sampling, so a sampled-out report still dedupes the
            // same fingerprint for the window.
            lastByFingerprint[key] = nowMs
            // Bound the map: drop keys already older than the dedupe window.
            if (lastByFingerprint.size > 256) {
                lastByFingerprint.entries
                    .filter { nowMs - it.value >= patch.dedupeWindowMs }
                    .map { it.key }
                    .forEach { lastByFingerprint.remove(it) }
            }
            // Only a sampled-in report counts against the daily cap.
            val sampledOut = random() >= patch.sample
            if (!sampledOut) dayCount++
            // Snapshot the gate for the caller to persist after this lock is released.
            val pending = if (gateStore != null) {
                // The seq is taken under the same lock that mutated the state, so seq order
                // matches gate order. The map is copied so later gate calls cannot change a
                // snapshot waiting to be saved.
                ++gateSeq to DiagGateState(dayKey, dayCount, HashMap(lastByFingerprint))
            } else {
                null
            }
            (if (sampledOut) DiagOutcome.SAMPLED_OUT else null) to pending
        }
    }

    /**
     * Persist a [gate] snapshot outside [lock]; commits are [gateSeq]-ordered so an older write
     * can never land after a newer one. A failed save is ignored.
     */
    private fun persistGate(pending: Pair<Long, DiagGateState>) {
        val store = gateStore ?: return
        synchronized(saveLock) {
            // savedSeq advances even when the save throws, so an older snapshot arriving later is
            // still skipped rather than written over the newer state.
            if (pending.first > savedSeq) {
                runCatching { store.save(pending.second) }
                savedSeq = pending.first
            }
        }
    }

    /** Runs [block]; a throw becomes a single `error` entry carrying the exception's class name. */
    private fun safe(block: () -> Map<String, String>): Map<String, String> =
        runCatching { block() }.getOrElse { mapOf("error" to (it::class.simpleName ?: "unknown")) }

    private fun buildEvent(
        trigger: DiagTrigger,
        layer: String,
        code: String,
        op: String?,
        detail: String?,
        id: DiagIdentity,
        attach: String?,
    ): DiagSentryEvent {
        val env = safe(facts::env)
        val version = safe(facts::version)
        val net = safe(facts::network)
        // First-screen gate outcome; a getter throw must not crash the report.
        val fsg = runCatching { firstScreenGate() }.getOrDefault(emptyMap())

        // Event tags. Every value rides through DiagRedact and is capped before it leaves.
        val tags = buildMap {
            put("trigger", trigger.key)
            put("layer", layer)
            put("code", code)
            if (op != null) put("op", op)
            put("runtime_env", env["runtime_env"] ?: "unknown")
            put("patch", version["patch"] ?: "none")
            version["app_ver"]?.let { put("app_ver", it) }
            net["net"]?.let { put("net", it) }
            id.deviceId?.takeIf { it.isNotBlank() }?.let { put("deviceId", it) }
            id.userId?.takeIf { it.isNotBlank() }?.let { put("userId", it) }
            // The raw fsg_ms stays out of the tags; only its bucket is tagged.
            fsg["fsg_reason"]?.let { put("fsg_reason", it) }
            fsgMsBucket(fsg["fsg_reason"], fsg["fsg_ms"])?.let { put("fsg_ms_bucket", it) }
        }.mapValues { (_, v) -> DiagRedact.line(v).take(200) }

        val nowMs = now()
        val staleness = buildMap {
            put("local_ms", nowMs.toString())
            put("server_offset_ms", ServerClockOffset.offsetMs?.toString() ?: "unknown")
            // updatedAtMs of 0 or less means no offset age is reported. Otherwise, for example,
            // now 65_000 and updated 5_000 give offset_age_s 60.
            ServerClockOffset.updatedAtMs.takeIf { it > 0L }
                ?.let { put("offset_age_s", ((nowMs - it) / 1000).toString()) }
        }

        // RDIC trail, one numbered line per recorded call.
        val rdic = trail.snapshot().mapIndexed { i, r ->
            "#${(i + 1).toString().padStart(2, '0')}" to listOfNotNull(
                r.op,
                r.outcome,
                r.status?.toString() ?: "-",
                "${r.elapsedMs}ms",
                r.detail,
                if (r.sentToCore) null else "not_sent",
            ).joinToString(" ")
        }.toMap()

        // Insertion-ordered and mutable, so the sections keep this order and fsg can be appended
        // last.
        val sections = linkedMapOf(
            "trigger" to buildMap {
                put("detail", detail ?: "-")
                ring()?.let { put("ring_file", if (it.fileUsable) "ok" else "unsupported") }
            },
            "rdic" to rdic,
            "network" to net,
            "clock" to staleness,
            "version" to version,
            "device" to safe(facts::device),
            "env" to env + safe(sinkStatus),
        )
        // The first-screen section is omitted entirely when no fsg_ms was recorded.
        if (fsg["fsg_ms"] != null) {
            sections["fsg"] = buildMap { put("fsg_ms", fsg["fsg_ms"]!!) }
        }
        // Redaction runs before the 512-char cap, so the cap applies to the redacted text.
        val scrubbed = sections.mapValues { (_, kv) ->
            kv.mapValues { (_, v) -> DiagRedact.line(v).take(512) }
        }
        return DiagSentryEvent(
            "diag ${trigger.key} $layer $code",
            listOf("diag", trigger.key, layer, code, op ?: "-"),
            tags,
            scrubbed,
            attach,
            // PULL orders export as `diag-pull-<ticket>.log`, exports as `diag-export-<code>.log`,
            // automatic reports under the fixed ring attachment name.
            when (trigger) {
                // For PULL the code is the ticket passed by checkPull.
                DiagTrigger.PULL -> "diag-pull-$code.log"
                DiagTrigger.EXPORT -> "diag-export-$code.log"
                else -> "diag-ring-tail.log"
            },
        )
    }

    /**
     * Non-suspending entry for product call sites. A failed report is logged as one local
     * warning and swallowed.
     */
    fun fire(
        trigger: DiagTrigger,
        layer: String,
        code: String,
        op: String? = null,
        detail: String? = null,
        /** See [report]. */
        force: Boolean = false,
    ) {
        scope.launch {
            runCatching { report(trigger, layer, code, op, detail, force) }.onFailure {
                log.w { "diag report failed ${it::class.simpleName}" }
            }
        }
    }

    /** Reports a device-side export under its extraction [code], past the trigger filter and gate. */
    suspend fun submit(code: String): DiagOutcome = report(DiagTrigger.EXPORT, "export", code, force = true)

    /** One PULL poll + dispatch; a ticket is marked done only after a real SENT. */
    suspend fun checkPull(): DiagOutcome? {
        val pull = config.pull ?: return null
        // A done ticket never re-sends.
        if (pullStore.isDone(pull.ticket)) return null
        // force skips the trigger filter and gate but not the enabled check. A DISABLED or
        // LOCAL_ONLY outcome leaves the ticket open, so the next poll retries it.
        val outcome = report(DiagTrigger.PULL, "pull", pull.ticket, force = true)
        // A failing markDone is swallowed, so the ticket may be sent again on a later poll.
        if (outcome == DiagOutcome.SENT) runCatching { pullStore.markDone(pull.ticket) }
        return outcome
    }

    /**
     * Boot-ledger finding. Takes ownership of the one-shot finding before reporting it.
     */
    fun reportBootFinding() {
        // The flag is set before taking, even when there is no finding to take.
        DiagHub.bootFindingTaken = true
        val finding = DiagHub.takeBootFinding() ?: return
        fire(DiagTrigger.NATIVE_CRASH_SUSPECTED, "boot", "native_crash", detail = finding)
    }

    /** Install the product observers and register this reporter with [DiagHub]. */
    fun start() {
        // Each assignment replaces whatever observer was installed before.
        RdicCallTrace.listener = ::onRdicRecord
        RdicChannelSignals.observer = ::onChannelSignal
        UserFacingErrors.listener = ::onUserFacingError
        ToastShown.observer = ::onToastShown
        PageFailureShown.observer = ::onPageFailureShown
        DiagHub.reporter = this
    }

    internal fun onRdicRecord(r: RdicCallRecord) {
        // Trail first, evaluate the streak edge second.
        val streak = trail.record(r)
        // A timeout is reported on its own and also counts toward the streak.
        if (r.outcome == "timeout") {
            fire(DiagTrigger.RDIC_TIMEOUT, "rdic", r.outcome, r.op)
        }
        // Exact equality: fires once when the streak reaches the threshold, not for every
        // later failure.
        if (streak == config.failThreshold) {
            fire(DiagTrigger.FAIL_STREAK, "rdic", r.outcome, r.op, "streak=$streak")
        }
    }

    internal fun onChannelSignal(s: RdicChannelSignal) {
        when (s.kind) {
            RdicChannelSignalKind.L4_UNAVAILABLE ->
                fire(DiagTrigger.CHANNEL_DOWN, "l4", s.detail ?: "unknown", s.op)
            RdicChannelSignalKind.CONNECT_FAILED ->
                fire(DiagTrigger.CHANNEL_DOWN, "transport", s.detail ?: "unknown", s.op)
            RdicChannelSignalKind.TRANSPORT_DISCONNECTED ->
                fire(DiagTrigger.DISCONNECT, "transport", "disconnected", s.op)
            // These kinds are never reported.
            RdicChannelSignalKind.INVOKE_TIMEOUT,
            RdicChannelSignalKind.INVOKE_OK,
            -> Unit
        }
    }

    /**
     * Buffers a mapped user-facing error for correlation with a later shown failure. Unauthorized
     * and persistence errors are not buffered.
     */
    internal fun onUserFacingError(domain: DomainError, generic: GenericError) {
        // These errors never enter the buffer, so a shown failure cannot correlate with them.
        if (generic is GenericError.Network.Unauthorized) return
        if (generic is GenericError.Persistence) return
        val code = when (generic) {
            is GenericError.Network.Http -> "Http${generic.code}"
            is GenericError.Network.NoConnection -> generic.toString()
            else -> generic::class.simpleName ?: "unknown"
        }
        val layer = when (domain) {
            is DomainError.Network -> "network"
            is DomainError.Security -> "security"
            DomainError.Serialization -> "data"
            else -> "unknown"
        }
        val error = MappedError(
            layer = layer,
            code = code,
            domain = domain::class.simpleName ?: "unknown",
            message = generic.message,
            atMs = now(),
        )
        // The same lock as the gate guards this buffer.
        synchronized(lock) {
            recentMapped.addLast(error)
            // Only the newest 16 mapped errors are kept.
            while (recentMapped.size > 16) recentMapped.removeFirst()
        }
    }

    /** A toast was shown; only whitelisted failure wordings (see [failureKind]) are reported. */
    internal fun onToastShown(text: String) {
        val kind = failureKind(text) ?: return
        onFailureShown(text, kind, layer = "ui", prefix = "")
    }

    /**
     * A failure page rendered [text]. Its class is the whitelisted failure kind, else
     * `no_network` for the page's network wording, else `page_failed`.
     */
    internal fun onPageFailureShown(text: String) {
        // Only this exact trimmed page wording maps to no_network when failureKind returns null.
        val kind = failureKind(text)
            ?: if (text.trim() == "网络异常，请检查网络后重试") "no_network" else "page_failed"
        onFailureShown(text, kind, layer = "ui_page", prefix = "page ")
    }

    /**
     * Correlates a shown failure with the newest buffered mapped error: first by exact visible
     * [text], else by failure class. A match is consumed and reported with its mapped
     * layer/code/domain; otherwise the failure is reported under [layer] with [kind] as code.
     */
    private fun onFailureShown(text: String, kind: String, layer: String, prefix: String) {
        val nowMs = now()
        val match = synchronized(lock) {
            // Drop entries older than 10s, and entries from the future after a clock jump.
            recentMapped.removeAll { nowMs - it.atMs > 10_000L || it.atMs > nowMs }
            // Exact visible text wins over a class match. Both take the newest candidate.
            val found = recentMapped.lastOrNull { it.message == text }
                ?: recentMapped.lastOrNull { failureKind(it.message) == kind }
            // Consumed so one mapped error correlates with at most one shown failure.
            if (found != null) recentMapped.remove(found)
            found
        }
        if (match != null) {
            fire(DiagTrigger.SERVICE_ERROR, match.layer, match.code, detail = "${match.domain} ${prefix}shown=$kind")
            return
        }
        fire(DiagTrigger.SERVICE_ERROR, layer, kind, detail = "${prefix}shown=$kind")
    }

    companion object {
        /** Failure class for a whitelisted generic failure [text], or null. */
        fun failureKind(text: String): String? = when (text.trim()) {
            "操作失败，请稍后再试", GenericError.Unknown.message -> "service_failure"
            "网络不可用，请检查网络", GenericError.Network.NoConnection.message,
            GenericError.Network.DNS.message -> "no_network"
            "网络不太稳定，请稍后再试", GenericError.Network.Timeout.message -> "timeout"
            GenericError.Network.SSL.message, GenericError.Security.Initialization.message,
            GenericError.Security.Validation.message, GenericError.Security.Encryption.message -> "security"
            GenericError.Serialization.message -> "data"
            else -> null
        }

        /**
         * Bucket for the first-screen gate latency tag. A `closed` gate is its own bucket; a
         * non-numeric, negative or absent [ms] yields no bucket.
         */
        fun fsgMsBucket(reason: String?, ms: String?): String? {
            // A closed gate gets its bucket even when ms is absent or non-numeric.
            if (reason == "closed") return "closed"
            val value = ms?.trim()?.toLongOrNull()?.takeIf { it >= 0L } ?: return null
            // Upper bounds are exclusive: 499 gives "<500", 500 gives "500-1000", 6000 gives
            // ">=6000".
            return when {
                value < 500L -> "<500"
                value < 1_000L -> "500-1000"
                value < 2_000L -> "1000-2000"
                value < 4_000L -> "2000-4000"
                value < 6_000L -> "4000-6000"
                else -> ">=6000"
            }
        }
    }
}
