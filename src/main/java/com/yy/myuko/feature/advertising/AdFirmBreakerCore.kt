package com.yy.myuko.feature.advertising

import android.content.SharedPreferences
import kotlin.random.Random

/** Where the breaker keeps its [FirmBreakerSnapshot] between runs. */
class PrefsStore(private val prefs: SharedPreferences) {
    fun read(): String? = prefs.getString(KEY_SNAPSHOT, null)

    fun write(blob: String?) {
        prefs.edit().apply { if (blob == null) remove(KEY_SNAPSHOT) else putString(KEY_SNAPSHOT, blob) }.apply()
    }

    private companion object {
        const val KEY_SNAPSHOT = "snapshot"
    }
}

/** The breaker's clock, in milliseconds of wall time (open times are persisted). */
fun interface FirmBreakerClock {
    fun nowMs(): Long
}

/** A number in [0, 1) that spreads the cool-downs of firms opened together. */
fun interface FirmBreakerSampler {
    fun sample(): Double
}

/** The system clock. */
internal object BuildTwo : FirmBreakerClock {
    override fun nowMs(): Long = System.currentTimeMillis()
}

/** Uniform random samples. */
internal object BuildThree : FirmBreakerSampler {
    override fun sample(): Double = Random.nextDouble()
}

/**
 * Per-firm (ad network) circuit breaker of the ToBid waterfall.
 *
 * A firm whose sources fail ([FirmFailClassifier]) in [OPEN_AFTER_LOADS] different loads, with no
 * success in between, is opened: [openFirmIds] lists it (the waterfall filter then skips it) and an
 * "open" report goes out. After a cool-down the firm is closed again for a trial; a classified
 * failure during the trial opens it again at once (retrip). A success, or a new strategy on the
 * placement the firm was opened on, closes it. Sources that started in a load whose aggregate
 * failed without answering count as [FirmFailKind.HANG]. Failures while offline, and firms that
 * are excluded anyway ([hardExcluded]), are not counted. Open firms are persisted in [store] and
 * restored only for the same app version, ToBid version and Android version ([env]).
 */
class AdFirmBreakerCore(
    private val env: FirmBreakerEnv,
    private val store: PrefsStore,
    private val probe: FirmBreakerClock,
    private val sampler: FirmBreakerSampler,
    private val onlineProbe: () -> Boolean,
    private val postDelay: (Long, () -> Unit) -> Unit,
    private val report: (AdFirmBreakerReport) -> Unit,
    private val log: (String) -> Unit,
    private val hardExcluded: (Int) -> Boolean,
) {
    private class LoadTrack(val placementId: String?) {
        val started = LinkedHashMap<Int, String>()
        val answered = HashSet<Int>()
    }

    private class FailTrack(var firmName: String, var placementId: String?) {
        val hitLoads = LinkedHashSet<String>()
        var lastKind: FirmFailKind = FirmFailKind.REQ
    }

    private val lock = Any()
    private val loads = LinkedHashMap<String, LoadTrack>()
    private val fails = HashMap<Int, FailTrack>()
    private val open = LinkedHashMap<Int, OpenFirm>()
    private val onTrial = HashSet<Int>()
    private val strategies = HashMap<String, String>()
    private val entryByPlacement = HashMap<String, String>()

    init {
        val restored = FirmBreakerSnapshot.decode(store.read())
        val now = probe.nowMs()
        if (restored != null &&
            restored.appVc == env.appVc && restored.tobidVer == env.tobidVer && restored.sdkInt == env.sdkInt
        ) {
            restored.open.filter { now - it.openedAtMs < COOL_DOWN_MS }.forEach { open[it.firmId] = it }
        }
        if (restored != null && open.size != restored.open.size) persistLocked()
        open.values.forEach { scheduleTrial(it, (COOL_DOWN_MS - (now - it.openedAtMs)).coerceAtLeast(0L)) }
        log("ad_firm_breaker ready open=${open.keys.joinToString(",")} abi=${env.abi}")
    }

    fun noteLoad(entry: String, placementId: String) {
        synchronized(lock) { entryByPlacement[placementId] = entry }
    }

    fun noteStrategy(placementId: String?, fingerprint: String) {
        if (placementId.isNullOrEmpty()) return
        val closed = synchronized(lock) {
            val previous = strategies.put(placementId, fingerprint)
            if (previous == null || previous == fingerprint) return
            open.values.filter { it.strategy?.placementId == placementId && it.strategy?.fingerprint != fingerprint }
                .onEach { closeLocked(it.firmId, trial = false) }
        }
        closed.forEach { emitClose(it, "strategy") }
    }

    fun onSourceStart(networkId: Int, networkName: String?, loadId: String?, placementId: String?) {
        if (loadId.isNullOrEmpty()) return
        synchronized(lock) {
            val track = loads.getOrPut(loadId) { LoadTrack(placementId) }
            track.started[networkId] = networkName.orEmpty()
            while (loads.size > MAX_LOADS) loads.remove(loads.keys.first())
        }
    }

    fun onSourceSuccess(networkId: Int, loadId: String?) {
        val closed = synchronized(lock) {
            loadId?.let { loads[it]?.answered?.add(networkId) }
            fails.remove(networkId)
            onTrial.remove(networkId)
            open[networkId]?.also { closeLocked(networkId, trial = false) }
        }
        closed?.let { emitClose(it, "success") }
    }

    fun onSourceFailed(
        networkId: Int,
        networkName: String?,
        loadId: String?,
        placementId: String?,
        code: Int,
        message: String?,
        detail: String?,
    ) {
        synchronized(lock) { loadId?.let { loads[it]?.answered?.add(networkId) } }
        val kind = FirmFailClassifier.classify(code, message ?: detail) ?: return
        hit(networkId, networkName.orEmpty(), loadId ?: return, placementId, kind, "code=$code")
    }

    fun onAggregateFailed(loadIds: Collection<String>) {
        val hangs = synchronized(lock) {
            loadIds.mapNotNull { id -> loads.remove(id)?.let { id to it } }
        }
        hangs.forEach { (loadId, track) ->
            track.started.filterKeys { it !in track.answered }.forEach { (firmId, firmName) ->
                hit(firmId, firmName, loadId, track.placementId, FirmFailKind.HANG, "hang")
            }
        }
    }

    fun discard(loadIds: Collection<String>) {
        synchronized(lock) {
            loadIds.forEach { loads.remove(it) }
            fails.values.forEach { it.hitLoads.removeAll(loadIds.toSet()) }
            fails.values.removeAll { it.hitLoads.isEmpty() }
        }
    }

    fun openFirmIds(): List<String> = synchronized(lock) { open.keys.map(Int::toString) }

    private fun hit(firmId: Int, firmName: String, loadId: String, placementId: String?, kind: FirmFailKind, why: String) {
        if (hardExcluded(firmId)) return
        if (!onlineProbe()) {
            log("ad_firm_breaker skip offline firm=$firmId kind=${kind.wire}")
            return
        }
        val opened = synchronized(lock) {
            if (firmId in open) return
            val track = fails.getOrPut(firmId) { FailTrack(firmName, placementId) }
            if (firmName.isNotEmpty()) track.firmName = firmName
            if (!placementId.isNullOrEmpty()) track.placementId = placementId
            track.lastKind = kind
            track.hitLoads.add(loadId)
            val retrip = firmId in onTrial
            if (!retrip && track.hitLoads.size < OPEN_AFTER_LOADS) return
            fails.remove(firmId)
            onTrial.remove(firmId)
            val pid = track.placementId
            val firm = OpenFirm(
                firmId = firmId,
                firmName = track.firmName,
                openedAtMs = probe.nowMs(),
                reason = kind.wire,
                retrip = retrip,
                strategy = pid?.let { p -> strategies[p]?.let { StrategyMark(p, it) } },
            )
            open[firmId] = firm
            persistLocked()
            Triple(firm, track.hitLoads.size, pid)
        }
        val (firm, hits, pid) = opened
        log("ad_firm_breaker open firm=$firmId kind=${kind.wire} hits=$hits retrip=${firm.retrip} $why")
        scheduleTrial(firm, coolDown())
        report(AdFirmBreakerReport("open", firm.reason, hits, fields(firm, pid)))
    }

    private fun scheduleTrial(firm: OpenFirm, delayMs: Long) {
        postDelay(delayMs) trial@{
            val closed = synchronized(lock) {
                if (open[firm.firmId] != firm) return@trial
                closeLocked(firm.firmId, trial = true)
            }
            emitClose(closed, "cooldown")
        }
    }

    private fun closeLocked(firmId: Int, trial: Boolean): OpenFirm? {
        val firm = open.remove(firmId) ?: return null
        if (trial) onTrial.add(firmId) else onTrial.remove(firmId)
        persistLocked()
        return firm
    }

    private fun emitClose(firm: OpenFirm?, reason: String) {
        firm ?: return
        log("ad_firm_breaker close firm=${firm.firmId} reason=$reason")
        report(AdFirmBreakerReport("close", reason, 0, fields(firm)))
    }

    private fun persistLocked() {
        runCatching {
            store.write(
                if (open.isEmpty()) null
                else FirmBreakerSnapshot(env.appVc, env.tobidVer, env.sdkInt, open.values.toList()).encode(),
            )
        }.onFailure { log("ad_firm_breaker persist failed: ${it.message}") }
    }

    private fun coolDown(): Long = COOL_DOWN_MS + (COOL_DOWN_MS * JITTER * sampler.sample()).toLong()

    private fun fields(firm: OpenFirm, opener: String? = null): Map<String, String> {
        val placementId = opener ?: firm.strategy?.placementId.orEmpty()
        return buildMap {
            put("firmId", firm.firmId.toString())
            put("firmName", firm.firmName)
            put("placementId", placementId)
            put("entry", synchronized(lock) { entryByPlacement[placementId] }.orEmpty())
            put("retrip", firm.retrip.toString())
            put("appVc", env.appVc.toString())
            put("tobidVer", env.tobidVer)
            put("sdkInt", env.sdkInt.toString())
            put("brand", env.brand)
            put("model", env.model)
            put("abi", env.abi)
        }
    }

    companion object {
        /** Different loads with a classified failure that open a firm. */
        const val OPEN_AFTER_LOADS = 3

        /** How long a firm stays open before its trial. */
        const val COOL_DOWN_MS = 30 * 60 * 1000L

        private const val JITTER = 0.2

        private const val MAX_LOADS = 64

        /** Short stable id of a waterfall strategy (group and rule), salted in debug runs. */
        fun strategyFingerprint(groupId: String?, ruleId: String?, salt: String?): String =
            "${groupId.orEmpty()}|${ruleId.orEmpty()}|${salt.orEmpty()}".hashCode().toUInt().toString(16).padStart(8, '0')
    }
}
