/*
 * Works out, for each ad placement, which ad-source firm ids must be kept out of a load, and
 * pushes that list to the SDK through a replaceable sink. The list joins three parts: a fixed set
 * for the 32-bit mode, a fixed set for system versions 1 to 25, and the ids the breaker currently
 * reports. The breaker part is also copied into the waterfall filters of every placement seen so
 * far. load checks each request first: if there is a local no-fill reason, it skips the block and
 * sends an error via post. Otherwise beforeLoad records the placement and pushes filters before
 * the block runs. onBreakerChanged pushes again after breaker changes, and falls back to the last
 * loaded placement when it gets none.
 */
package com.yy.myuko.feature.advertising

import android.os.Build
import android.os.Handler
import android.os.Looper
import com.windmill.sdk.WindMillAd
import com.windmill.sdk.WindMillError
import com.yy.myuko.core.platform.logger
import java.util.concurrent.ConcurrentHashMap

/**
 * 32 位 ABI / 低 API 设备下的广告源过滤。
 *
 * 按 [AdAbiGate] 的模式、系统 SDK 版本与 breaker 熔断结果，算出需要排除的广告源 firmId，
 * 通过 [Sink] 推给 SDK 的 `setFilterNetworkFirmIdList`，并同步 [AdWaterfallFilters] 的 breaker 过滤。
 *
 * 业务侧在 `loadAd` 之前调 [load] / [beforeLoad]；breaker 状态变化后调 [onBreakerChanged]。
 */
internal object Abi32NetworkFilter {
    /** 32 位 ABI 模式下静态排除的广告源 id 列表。 */
    val EXCLUDED_FIRM_IDS: List<String> = listOf(
        13,
        22,
        30,
    ).map { it.toString() }

    /** 低 API（1..25）设备上静态排除的广告源 id 列表。 */
    private val LOW_API_EXCLUDED_FIRM_IDS: List<String> = listOf(
        22,
        35,
    ).map { it.toString() }

    /** 最近一次加载用到的 placementId。[onBreakerChanged] 未带 placementId 时兜底用，由 [beforeLoad] 回写。 */
    @Volatile
    private var lastPlacement: String? = null

    /** 每个 placement 最近一次成功推给 SDK 的非空 firmIds；推送空列表时移除。 */
    private val sdkFilters = ConcurrentHashMap<String, List<String>>()

    /** 实际写入 SDK 过滤列表的出口，默认 `WindMillAd.sharedAds()`。 */
    @Volatile
    private var sink: Sink = ToBidSink

    /** 读取系统 SDK_INT，失败回退 0。 */
    private val systemSdkInt: () -> Int = {
        runCatching { Build.VERSION.SDK_INT }.getOrDefault(0)
    }

    /**
     * Every version read in this object goes through this field, so replacing it changes which
     * low-API ids are excluded and what the logs show.
     */
    @Volatile
    private var sdkInt: () -> Int = systemSdkInt

    /** breaker 当前熔断的 firmId 来源，默认 `AdFirmBreaker.openFirmIds()`。 */
    private val systemBreakerFirmIds: () -> List<String> = { AdFirmBreaker.openFirmIds() }

    /**
     * beforeLoad and onBreakerChanged call this inside runCatching, so a throwing source counts as
     * no open firms and only the static ids remain.
     */
    @Volatile
    private var breakerFirmIds: () -> List<String> = systemBreakerFirmIds

    /**
     * Holds the placements whose last successful push was non-empty. applySdkFilter uses it to
     * send exactly one empty list that clears a filter, then stops pushing empty lists for that
     * placement.
     */
    private val placementsWithFilter = ConcurrentHashMap.newKeySet<String>()

    /**
     * Holds every non-empty placementId seen by beforeLoad. onBreakerChanged walks a snapshot of
     * it to resync the waterfall breaker filter. Nothing in this object removes entries.
     */
    private val knownPlacements = ConcurrentHashMap.newKeySet<String>()

    private val log = logger("Advertising.Abi32Filter")

    /** 主线程投递器。投递失败（mainLooper 不可用等）时退化为直接调用，保证回调至少触发一次。 */
    private val mainPost: (() -> Unit) -> Unit = { r ->
        val ok = runCatching { Handler(Looper.getMainLooper()).post(r) }.getOrDefault(false)
        if (!ok) {
            // 投递失败：退化为直接调用。
            r()
        }
    }

    /**
     * Only load uses this, to deliver the local no-fill callback. When the main looper accepts the
     * post, the callback runs after load has returned.
     */
    @Volatile
    private var post: (() -> Unit) -> Unit = mainPost

    /** 本地日志通道，默认走 logger。 */
    private val systemLocalLog: (String) -> Unit = { message ->
        log.i { message }
    }

    /**
     * Only load calls this, for the local no-fill line, and it wraps the call in runCatching.
     */
    @Volatile
    private var localLog: (String) -> Unit = systemLocalLog

    /** 一个加载点。同时用作 [AdFirmBreaker.noteLoad] 的 entry 标记，需保持稳定字符串语义。 */
    enum class Entry {
        /**
         * The constant's name is passed to noteLoad and printed in log lines, so renaming a
         * constant changes the string the breaker receives.
         */
        Reward,
        RewardForceReload,
        Interstitial,
        InterstitialForceReload,
        SplashLoadOnly,
        SplashLoadAndShow,
        Banner,
        Native,
    }

    /**
     * Each call replaces the whole list for one placement, and an empty list clears it. If a call
     * throws, placementsWithFilter and sdkFilters keep their previous state.
     */
    interface Sink {
        fun setFilterNetworkFirmIdList(
            placementId: String,
            firmIds: List<String>,
        )
    }

    object ToBidSink : Sink {
        override fun setFilterNetworkFirmIdList(
            placementId: String,
            firmIds: List<String>,
        ) {
            WindMillAd.sharedAds().setFilterNetworkFirmIdList(placementId, firmIds)
        }
    }

    /** init 时调：mode=Abi32Filtered 时返回需要 skip 的 firmId 列表，其它模式返回空列表。 */
    internal fun initSkipFirmIds(mode: AdAbiGate.Mode): List<Int> =
        if (mode == AdAbiGate.Mode.Abi32Filtered) {
            // Any entry that does not parse as Int is dropped. All three listed values parse, so
            // this returns three ids.
            EXCLUDED_FIRM_IDS.mapNotNull { it.toIntOrNull() }
        } else {
            emptyList()
        }

    /**
     * 把 [initSkipFirmIds] 交给 [apply] 执行，返回实际跳过的 firmId；
     * [apply] 抛异常时记录失败并返回空列表。
     */
    internal fun applyInitSkip(
        mode: AdAbiGate.Mode,
        apply: (List<Int>) -> Unit,
        logLine: (String) -> Unit = { line -> log.i { line } },
    ): List<Int> {
        val firmIds = initSkipFirmIds(mode)
        // Modes other than Abi32Filtered return here, so apply never runs and nothing is logged.
        if (firmIds.isEmpty()) return emptyList()
        // The version is read only for the log line, and a throwing provider logs 0.
        val sdk = runCatching { sdkInt() }.getOrDefault(0)
        // On success this returns the same ids that were given to apply. Any exception from apply
        // becomes an empty result, so callers can read an empty list as nothing skipped.
        return runCatching { apply(firmIds) }
            .map {
                logLine("ad_init_skip firms=$firmIds reason=hard_excluded mode=$mode sdk=$sdk")
                firmIds
            }.getOrElse {
                logLine("ad_init_skip failed firms=$firmIds mode=$mode sdk=$sdk: ${it.message}")
                emptyList()
            }
    }

    /** 静态排除的 firmId：32 位 ABI 模式下的 [EXCLUDED_FIRM_IDS]，低 API 设备上的低 API 列表，去重。 */
    internal fun hardExcludedFirmIds(
        isAbi32: Boolean,
        sdk: Int,
    ): List<String> =
        buildList {
            if (isAbi32) addAll(EXCLUDED_FIRM_IDS)
            // The range 1 until 26 covers 1..25, so the fallback value 0 adds nothing. Example:
            // isAbi32=true and sdk=24 give 13,22,30,35, with 22 kept once by distinct.
            if (sdk in 1 until 26) addAll(LOW_API_EXCLUDED_FIRM_IDS)
        }.distinct()

    /**
     * 算本轮 setFilterNetworkFirmIdList 实际推下去的去重 firmIds list。
     *
     *  组成：
     *    1. 静态排除（[hardExcludedFirmIds]）；
     *    2. breaker 当前熔断命中的 firm（[breakerFirmIds]）。
     */
    internal fun excludedFirmIds(
        isAbi32: Boolean,
        sdk: Int,
        breakerFirmIds: List<String>,
    ): List<String> =
        buildList {
            // Static ids come first, so a breaker id already in the static list keeps its earlier
            // position. Example: static [22,35] and breaker [35,7] give [22,35,7].
            addAll(hardExcludedFirmIds(isAbi32, sdk))
            addAll(breakerFirmIds)
        }.distinct()

    /** 与 [excludedFirmIds] 配对，给调用方返回"当前静态过滤是否覆盖某个 firm id"的快查。 */
    fun isHardExcluded(firmId: Int): Boolean {
        val mode = AdAbiGate.mode
        // Disabled answers false even on low-API devices. Full is not Abi32Filtered, so in Full
        // only the low-API list is checked.
        if (mode == AdAbiGate.Mode.Disabled) return false
        val isAbi32 = mode == AdAbiGate.Mode.Abi32Filtered
        return hardExcludedFirmIds(isAbi32, sdkInt())
            .contains(firmId.toString())
    }

    /** 本次过滤的来源标记（abi32 / lowapi / breaker），用于日志。 */
    internal fun filterSources(
        isAbi32: Boolean,
        sdk: Int,
        breakerFirmIds: List<String>,
    ): List<String> = buildList {
        if (isAbi32) add("abi32")
        if (sdk in 1 until 26) add("lowapi")
        val hardExcluded = hardExcludedFirmIds(isAbi32, sdk)
        // "breaker" is added only if the breaker adds an id the static lists do not already cover.
        // Example: breaker [22] in the abi32 mode yields just "abi32".
        if (breakerFirmIds.any { it !in hardExcluded }) add("breaker")
    }

    /** 某 placement 当前生效的过滤 firmId：本类推给 SDK 的列表与瀑布流过滤的并集。 */
    fun filteredFirmIds(placementId: String?): Set<Int> {
        // A null or empty placement returns before the waterfall filters are consulted.
        if (placementId.isNullOrEmpty()) return emptySet()
        val sdkFirmIds =
            sdkFilters[placementId]
                ?.mapNotNull { it.toIntOrNull() }
        // SDK ids that are not numeric are dropped. The union is a set, so a firm present in both
        // sources appears once.
        return (sdkFirmIds ?: emptyList()).toSet() + AdWaterfallFilters.excludedFor(placementId)
    }

    /**
     * 本地判定不可加载时返回原因：mode=Disabled 一律不加载；mode=Abi32Filtered 且 placement 为空位时不加载；
     * 其余返回 null。
     */
    internal fun localNoFillReason(placementId: String?): String? =
        when (AdAbiGate.mode) {
            // This reason applies to every placement, null included.
            AdAbiGate.Mode.Disabled -> "abi32_csj_tripped"
            AdAbiGate.Mode.Abi32Filtered ->
                if (Abi32EmptyPlacements.isEmpty(placementId)) "abi32_empty_placement" else null
            AdAbiGate.Mode.Full -> null
        }

    /**
     * 加载入口：本地判定可加载时先 [beforeLoad] 再执行 [block]；
     * 否则不调 [block]，改为经 [post] 回调 [localNoFill]。
     */
    fun load(
        entry: Entry,
        placementId: String?,
        localNoFill: (WindMillError) -> Unit,
        block: () -> Unit,
    ) {
        // If computing the reason throws, reason is null and the load goes ahead as if it were
        // allowed.
        val reason = runCatching { localNoFillReason(placementId) }.getOrNull()
        if (reason == null) {
            beforeLoad(entry, placementId)
            // The block runs synchronously on the caller's thread, after the filters for this
            // placement have been pushed.
            block()
            return
        }
        runCatching {
            localLog("abi32_local_nofill entry=$entry placementId=$placementId reason=$reason mode=${AdAbiGate.mode}")
        }
        val noFill = Abi32LocalNoFill(reason)
        // The callback runs inside its own runCatching in the posted lambda, so a throwing
        // callback is logged instead of escaping onto the main looper.
        post {
            runCatching { localNoFill(noFill) }.onFailure {
                log.w { "abi32_local_nofill callback failed entry=$entry: ${it.message}" }
            }
        }
    }

    /**
     * load 钩子，`loadAd(placementId)` 之前调用：
     *   1. 有 placementId 时调 `AdFirmBreaker.noteLoad(entry, placementId)` 并缓存到 [lastPlacement]；
     *   2. 读 breaker 熔断的 firmIds，同步瀑布流过滤并推送 SDK 过滤列表；
     *   3. placementId 为空时仅在有待过滤 firm 时打警告。
     */
    fun beforeLoad(
        entry: Entry,
        placementId: String?,
    ) {
        // Disabled 模式直接短路：既不 noteLoad 也不过滤。
        val mode = AdAbiGate.mode
        if (mode == AdAbiGate.Mode.Disabled) return
        val sdk = sdkInt()
        // Only non-empty ids are recorded, so lastPlacement and knownPlacements never hold an
        // empty string.
        if (!placementId.isNullOrEmpty()) {
            AdFirmBreaker.noteLoad(entry.name, placementId)
            knownPlacements.add(placementId)
            lastPlacement = placementId
        }
        val breakerIds = runCatching { breakerFirmIds() }.getOrDefault(emptyList())
        if (placementId.isNullOrEmpty()) {
            // placementId 为空时无法推送，只打印过滤计划。
            val planned = excludedFirmIds(mode == AdAbiGate.Mode.Abi32Filtered, sdk, breakerIds)
            if (planned.isNotEmpty()) {
                log.w {
                    "ad_firm_filter skipped, empty placementId, entry=$entry firmIds=$planned mode=$mode sdk=$sdk"
                }
            }
            return
        }
        // The waterfall sync and the SDK push use the same breakerIds snapshot, so both views
        // agree within one call.
        syncWaterfallBreaker(entry.name, placementId, breakerIds)
        applySdkFilter(entry.name, placementId, mode, sdk, breakerIds)
    }

    /**
     * breaker 状态变化后调：对所有已知 placement 同步瀑布流过滤，
     * 再对 [placementId]（为空时用 [lastPlacement]）重新推送 SDK 过滤列表。
     */
    fun onBreakerChanged(placementId: String?) {
        val mode = AdAbiGate.mode
        if (mode == AdAbiGate.Mode.Disabled) return
        val sdk = sdkInt()
        val breakerIds = runCatching { breakerFirmIds() }.getOrDefault(emptyList())
        // toList takes a snapshot, so placements added by other threads during the loop are not
        // visited. Every known placement gets the waterfall sync, but only one placement gets an
        // SDK push.
        knownPlacements.toList().forEach { cachedPlacementId ->
            syncWaterfallBreaker("breaker_change", cachedPlacementId, breakerIds)
        }
        // An empty string is treated like null and falls back to lastPlacement, which may belong
        // to a different entry.
        val pid = placementId?.takeIf { it.isNotEmpty() } ?: lastPlacement
        if (pid.isNullOrEmpty()) {
            // 既未传入也无缓存的 placement：仅记录，等下一次加载时再推送。
            log.i {
                "ad_firm_filter breaker_change no placement yet firmIds=$breakerIds mode=$mode"
            }
            return
        }
        applySdkFilter("breaker_change", pid, mode, sdk, breakerIds)
    }

    private fun syncWaterfallBreaker(
        entry: String,
        placementId: String,
        breakerIds: List<String>,
    ) {
        // When waterfall filters are not allowed, the breaker ids reach only the SDK list.
        if (AdAbiGate.allowsWaterfallFilters) {
            val firmIds = breakerIds.mapNotNull { it.toIntOrNull() }.toSet()
            // The ids are compared as a set, so order and duplicates never cause a rewrite.
            // Repeated loads with an unchanged breaker state return here without writing or
            // logging.
            if (firmIds == AdWaterfallFilters.get(placementId, AdWaterfallFilters.Source.Breaker)) return
            val ok =
                AdWaterfallFilters.set(
                    placementId,
                    AdWaterfallFilters.Source.Breaker,
                    firmIds,
                )
            if (ok) {
                log.i {
                    "ad_firm_filter waterfall entry=$entry placementId=$placementId firmIds=${firmIds.sorted()} src=breaker"
                }
            } else {
                log.w {
                    "ad_firm_filter waterfall failed entry=$entry placementId=$placementId firmIds=${firmIds.sorted()}"
                }
            }
        }
    }

    private fun applySdkFilter(
        entry: String,
        placementId: String,
        mode: AdAbiGate.Mode,
        sdk: Int,
        breakerIds: List<String>,
    ) {
        val isAbi32 = mode == AdAbiGate.Mode.Abi32Filtered
        val firmIds = excludedFirmIds(isAbi32, sdk, breakerIds)
        // 无需过滤且此前未对该 placement 设过过滤时，不必推送空列表。
        if (firmIds.isEmpty() && placementId !in placementsWithFilter) {
            // Example: a first push of [13,22,30] adds the placement to the set. When the list
            // later becomes empty, one empty push clears the SDK filter and removes the placement,
            // and later empty lists return here.
            return
        }
        // Example: the abi32 mode plus a breaker-only id 7 gives "abi32,breaker"; no sources gives
        // "none".
        val src = filterSources(isAbi32, sdk, breakerIds).ifEmpty { listOf("none") }.joinToString(",")
        runCatching {
            sink.setFilterNetworkFirmIdList(
                placementId = placementId,
                firmIds = firmIds,
            )
        }.onSuccess {
            // The set and the map change only after the sink returns normally. A failed empty push
            // therefore leaves the placement marked, so the next call tries the clear again.
            if (firmIds.isEmpty()) {
                placementsWithFilter.remove(placementId)
            } else {
                placementsWithFilter.add(placementId)
            }
            // Each placement keeps its own last pushed list, so [filteredFirmIds] for an earlier
            // placement still reports its SDK part after a push for another placement.
            if (firmIds.isEmpty()) sdkFilters.remove(placementId) else sdkFilters[placementId] = firmIds
            log.i {
                "ad_firm_filter set entry=$entry placementId=$placementId firmIds=$firmIds src=$src mode=$mode sdk=$sdk"
            }
        }.onFailure {
            log.w { "ad_firm_filter failed entry=$entry placementId=$placementId firmIds=$firmIds src=$src: ${it.message}" }
        }
    }
}
