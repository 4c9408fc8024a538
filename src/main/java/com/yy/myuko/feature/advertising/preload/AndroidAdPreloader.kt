/*
 * Pools one preloaded ad state per placement key and ties each pooled entry to the Activity it was
 * built on. A preload first reserves an empty entry in the pool while holding the lock. The state
 * is then built and its load started outside the lock, either directly or queued behind the
 * optional gate. acquire lends a built state out and hooks giveBack, so the state can come back
 * into its slot later. Activity destruction releases the bound entries and may rebuild them on
 * another current Activity. pool, releasing and requestRegistry are only changed together under
 * ownershipLock, and a key stays blocked from new preloads while any of its entries is still being
 * released.
 */
package com.yy.myuko.feature.advertising.preload

import android.app.Activity
import com.yy.myuko.feature.advertising.ActivityHolder
import com.yy.myuko.feature.advertising.KsStartGateCore
import com.yy.myuko.feature.advertising.toBidDebugLogger
import java.util.Collections
import java.util.IdentityHashMap
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean

/**
 * 多广告源通用的预加载管理器 ([AdPreloader])：按广告位池化预加载的 [PreloadableAdState]，
 * 跟随宿主 Activity 的生命周期，并在无 Activity 时记住请求、于下次 Resumed 补建。
 *
 * • [preload]：有当前 Activity 时立即建预加载入池；否则只登记，下次 Resumed 再建。
 * • [acquire]：取出已预加载的 state 借给显示路径并补建下一个；没有可用预加载时走显示路径正常建（`isPreload=false`）。
 * • Activity 销毁时释放绑定它的 slot，若还有别的当前 Activity 则在其上重建。
 *
 * @param placementIdOf 取一次请求所属广告位 key（池化以它为键）。
 * @param optionsOf 把请求转成宿主选项，借出 / 回池时经 [PreloadableAdState.updateOptions] 写入。
 * @param factory 建一个 state；`isPreload=true` 为预加载变体，`false` 为显示路径。
 * @param backgroundLoadGate 可选的启动门：非 null 时预加载经它排队执行，返回的 Cancellable 可取消排队；
 *   为 null 时预加载即时加载。
 */
class AndroidAdPreloader<R : Any>(
    private val placementIdOf: (R) -> String,
    private val optionsOf: (R) -> Map<String, Any?>,
    private val factory: (request: R, activity: Activity, isPreload: Boolean) -> PreloadableAdState,
    private val backgroundLoadGate: ((task: () -> Unit) -> KsStartGateCore.Cancellable?)? = null,
) : AdPreloader<R> {

    /**
     * An entry is inserted as a placeholder before its state exists, so containsKey means "slot
     * reserved" even while the build is still running. Removals use remove(key, entry), so a path
     * holding an old entry can never evict a newer one.
     */
    private val pool = ConcurrentHashMap<String, PooledAdEntry<R>>()

    /** 记住预加载请求：无 Activity 时登记的 pending 请求，以及池中 slot 对应的 active 请求。 */
    private val requestRegistry = PreloadRequestRegistry<R>()

    /**
     * Guards every multi-step check across pool, releasing and requestRegistry. releasing is a
     * plain map and is only read or written while this lock is held.
     */
    private val ownershipLock = Any()

    // Entries removed from the pool but not yet released. [preload] checks this map so it cannot
    // re-admit a slot while an old entry still owns it.
    private val releasing = mutableMapOf<String, MutableSet<PooledAdEntry<R>>>()

    /**
     * Keyed by identity rather than equals, with one record per queued gated preload. A record is
     * removed either when the gate runs its task or when cancelGatedLoad claims it.
     */
    private val gatedLoads = Collections.synchronizedMap(IdentityHashMap<PreloadableAdState, GatedLoad>())

    /**
     * The listeners are registered once per preloader instance and stay registered for its
     * lifetime.
     */
    init {
        // Activity 销毁时释放其 slot；Resumed 时补建登记中的预加载。
        ActivityHolder.addDestroyListener { activity -> onActivityDestroyed(activity) }
        ActivityHolder.addResumedListener { activity -> flushPending(activity) }
    }

    /** 为调用方已占位的 [entry] 建预加载 state 并开始加载。
     *  任一步抛出时经 [failReservedBuild] 回收，使后续同键 [preload] 不会被旧占位挡住。 */
    private fun buildReserved(
        request: R,
        placementId: String,
        activity: Activity,
        entry: PooledAdEntry<R>,
    ) {
        // If the factory throws, there is no state or handle yet, so only the reserved entry is
        // failed and released before the exception is rethrown.
        val state: PreloadableAdState
        try {
            // isPreload=true：预加载变体。
            state = factory(request, activity, true)
        } catch (exception: Throwable) {
            failReservedBuild(placementId, entry, exception)
            throw exception
        }
        // The handle's cancel callback withdraws this state's queued gated load, if that load has
        // not already run.
        val handle = PooledAdResources(state) { cancelGatedLoad(state) }
        // The handle is installed only after the load has started. If either step throws, the
        // handle is passed to failReservedBuild so the built state is released with the entry.
        try {
            startPreloadLoad(state, placementId)
            entry.install(handle)
        } catch (exception: Throwable) {
            failReservedBuild(placementId, entry, exception, handle)
            throw exception
        }
    }

    /**
     * Returns true only if this call both removed the record and won the claim, meaning
     * preloadLoad has not run and now never will. For example, if the gate task already ran, it
     * removed the record itself, so remove returns null and this returns false. Errors from
     * cancelling the gate handle are swallowed.
     */
    private fun cancelGatedLoad(state: PreloadableAdState): Boolean {
        val load = gatedLoads.remove(state) ?: return false
        if (!load.claimed.compareAndSet(false, true)) return false
        load.handle?.let { runCatching { it.cancel() } }
        return true
    }

    /**
     * Must be called under ownershipLock. The set allows several entries of one key to be
     * releasing at once, such as a destroyed entry alongside a failed replacement.
     */
    private fun claimForRelease(placementId: String, entry: PooledAdEntry<R>) {
        releasing.getOrPut(placementId, ::mutableSetOf).add(entry)
    }

    /**
     * Runs from the failure listener that giveBack installs. The conditional remove makes a late
     * callback a no-op once the entry has been lent out or replaced.
     */
    private fun dropFailedReturn(placementId: String, entry: PooledAdEntry<R>) {
        val claimed = synchronized(ownershipLock) {
            if (pool.remove(placementId, entry)) {
                claimForRelease(placementId, entry)
                true
            } else false
        }
        if (claimed) {
            toBidDebugLogger.i { "AdPoolReturn pid=…${placementId.takeLast(4)} state=loading result=dropped reason=load_failed" }
            runCatching { releaseClaimed(listOf(placementId to entry)) }.onFailure {
                toBidDebugLogger.d(it) { "AdPoolReturn release error, placementId=$placementId" }
            }
        }
    }

    /**
     * Clears the registry and marks the entry as releasing only if this call removed it from the
     * pool; otherwise another path already owns the release. The finally block ensures the
     * releasing mark never outlives a throwing failBuild, which would otherwise block this key
     * forever.
     */
    private fun failReservedBuild(
        placementId: String,
        entry: PooledAdEntry<R>,
        exception: Throwable,
        resources: PooledAdResources? = null,
        released: (() -> Unit)? = null,
    ) {
        val claimed = synchronized(ownershipLock) {
            val removed = pool.remove(placementId, entry)
            if (removed) {
                requestRegistry.remove(placementId)
                claimForRelease(placementId, entry)
            }
            removed
        }
        try {
            entry.failBuild(exception, resources, released)
        } finally {
            if (claimed) finishReleaseRegistration(placementId, entry)
        }
    }

    /**
     * Drops the key once its set is empty, so the `placementId in releasing` checks stop blocking
     * new preloads.
     */
    private fun finishReleaseRegistration(placementId: String, entry: PooledAdEntry<R>) {
        synchronized(ownershipLock) {
            releasing[placementId]?.let { entries ->
                entries.remove(entry)
                if (entries.isEmpty()) releasing.remove(placementId)
            }
        }
    }

    /**
     * Drains every request deferred while no Activity was present. Each replenish logs its own
     * failure, so one bad request does not stop the rest.
     */
    private fun flushPending(activity: Activity) {
        for ((placementId, request) in requestRegistry.takePendingRequests()) {
            replenish(request, placementId, activity)
        }
    }

    /**
     * 把借出的 state 收回池中：宿主仍在、state 未失败且该 slot 仍登记且空闲（或只有失败实例）时保留，
     * 否则丢弃。返回是否保留。
     */
    private fun giveBack(
        placementId: String,
        request: R,
        activity: Activity?,
        state: PreloadableAdState
    ): Boolean {
        // Return handler 是一次性回调：先清掉，避免二次触发。
        state.setPoolReturnHandler(null)

        // A state that is neither ready nor loading counts as failed.
        val status = when {
            state.isReady -> "ready"
            state.isLoadInFlight() -> "loading"
            else -> "failed"
        }
        // 加载失败或宿主已不在 → 不回池。
        val aliveActivity = activity?.takeUnless { it.isFinishing || it.isDestroyed }
        // Starts as a block from the state or host, and may be replaced by a slot-level reason
        // below.
        var blockReason = when {
            status == "failed" -> "load_failed"
            aliveActivity == null -> "host_gone"
            else -> null
        }

        var staleEntry: PooledAdEntry<R>? = null
        var newEntry: PooledAdEntry<R>? = null
        if (blockReason == null && aliveActivity != null) {
            synchronized(ownershipLock) {
                val existing = pool[placementId]
                val existingStatus = existing?.let { entry ->
                    entry.state?.let { state ->
                        when {
                            state.isReady -> "ready"
                            state.isLoadInFlight() -> "loading"
                            else -> "failed"
                        }
                    }
                }
                // The checks run in priority order. A key still releasing, or one no longer
                // registered as active or retained (for example after clear), rejects the return.
                // An existing entry whose state is null (still building) gets a null status and
                // falls through to slot_busy. Only a missing entry or a failed one lets the
                // returned state in.
                val reason = when {
                    placementId in releasing -> "slot_clearing"
                    !requestRegistry.isActive(placementId) &&
                        !requestRegistry.isRetained(placementId) -> "slot_cleared"
                    existing == null -> null
                    existingStatus == "failed" -> null
                    else -> "slot_busy"
                }
                blockReason = reason

                if (reason == null) {
                    // A failed occupant is evicted and claimed while the lock is held, but it is
                    // released outside the lock below.
                    if (existing != null && pool.remove(placementId, existing)) {
                        claimForRelease(placementId, existing)
                        staleEntry = existing
                    }
                    // The slot is re-registered under the returning request, because clear and
                    // clearAll check the registry, not only the pool.
                    requestRegistry.activate(placementId, request)
                    newEntry = PooledAdEntry(request, aliveActivity)
                    pool[placementId] = newEntry
                }
            }
        }

        // A rejected return leaves the state untouched apart from the cleared return handler.
        if (newEntry == null) {
            toBidDebugLogger.i {
                "AdPoolReturn pid=…${placementId.takeLast(4)} state=$status " +
                    "result=dropped reason=$blockReason"
            }
            return false
        }

        // The release runs outside the lock because releaseAndAwait may wait; a failure is logged
        // and does not stop the state from being kept.
        staleEntry?.let { entry ->
            runCatching { releaseClaimed(listOf(placementId to entry)) }.onFailure {
                toBidDebugLogger.d(it) { "AdPoolReturn release failed entry error, placementId=$placementId" }
            }
        }

        // The state is reset to its pooled form before install: the options come from the
        // returning request, and the failure listener captures newEntry, so a later load failure
        // drops only this entry.
        state.updateOptions(optionsOf(request))
        state.reattachToPool()
        state.setPooledLoadFailureListener { dropFailedReturn(placementId, newEntry) }
        newEntry.install(PooledAdResources(state) { cancelGatedLoad(state) })

        toBidDebugLogger.i {
            "AdPoolReturn pid=…${placementId.takeLast(4)} state=$status " +
                "result=kept replacedFailed=${staleEntry != null}"
        }
        return true
    }

    /**
     * [activity] 被销毁 → 释放绑定它（或宿主已被回收）的 slot；若还有别的当前 Activity，
     * 则在其上重建该 slot 的预加载。
     */
    private fun onActivityDestroyed(activity: Activity) {
        // Include entries whose host Activity was already reclaimed.
        val affected = pool.filterValues { val owner = it.boundActivity.get(); owner === activity || owner == null }.toList()
        // Works on a snapshot taken before the loop. An entry whose bound Activity reference
        // returns null is treated as belonging to the destroyed host.
        for ((placementId, entry) in affected) {
            var replacement: PooledAdEntry<R>? = null
            var replacementActivity: Activity? = null
            val removed = synchronized(ownershipLock) {
                // If the entry has already left the pool, another path owns its release, so it is
                // skipped.
                if (!pool.remove(placementId, entry)) return@synchronized false
                // 移除后再登记释放：[preload] 的「池中 ∪ releasing」占位检查在释放完成前始终覆盖本 entry。
                claimForRelease(placementId, entry)
                // Keeps the request retained, which giveBack accepts as still registered even
                // after the slot has been released.
                requestRegistry.retainForNextHost(placementId)
                // Only a different current Activity can host the rebuild; otherwise the slot stays
                // empty.
                val fallback = ActivityHolder.current?.takeIf { it !== activity }
                replacementActivity = fallback
                replacement = fallback?.let {
                    // The placeholder is inserted under the same lock as the removal, so no
                    // preload can claim the key in between.
                    PooledAdEntry<R>(entry.request, it).also { placeholder ->
                        pool[placementId] = placeholder
                        requestRegistry.activate(placementId, entry.request)
                    }
                }
                true
            }
            if (!removed) continue
            // If the old entry fails to release, the placeholder is failed too and the exception
            // propagates, which also skips the remaining affected entries.
            try {
                releaseClaimed(listOf(placementId to entry))
            } catch (exception: Throwable) {
                replacement?.let { failReservedBuild(placementId, it, exception) }
                throw exception
            }
            replacement?.let {
                // The rebuild happens only after the old entry's release has finished.
                // replacementActivity is set whenever replacement is.
                runCatching { buildReserved(entry.request, placementId, replacementActivity!!, it) }
                    .onFailure { e -> toBidDebugLogger.d(e) { "preload rebuild after host destroy failed, placementId=$placementId" } }
            }
        }
    }

    /**
     * Every entry is attempted, even after a failure. The first failure is thrown at the end with
     * later ones attached, and each entry's releasing mark is always cleared.
     */
    private fun releaseClaimed(entries: List<Pair<String, PooledAdEntry<R>>>) {
        var cleanupFailure: Throwable? = null
        for ((placementId, entry) in entries) {
            try {
                entry.releaseAndAwait()
            } catch (exception: Throwable) {
                val failure = cleanupFailure
                if (failure == null) cleanupFailure = exception else addCleanupFailure(failure, exception)
            } finally {
                finishReleaseRegistration(placementId, entry)
            }
        }
        cleanupFailure?.let { throw it }
    }

    /**
     * Also collects entries that other paths are already releasing for this key, so those are
     * released and awaited here as well.
     */
    private fun releaseInternal(placementId: String) {
        val entries = synchronized(ownershipLock) {
            requestRegistry.remove(placementId)
            pool.remove(placementId)?.let { claimForRelease(placementId, it) }
            releasing[placementId].orEmpty().map { placementId to it }
        }
        releaseClaimed(entries)
    }

    /** 补建预加载；失败只记日志。 */
    private fun replenish(request: R, placementId: String, activity: Activity) {
        runCatching { buildAndPool(request, placementId, activity) }
            .onFailure { toBidDebugLogger.d(it) { "preload replenish failed, placementId=$placementId" } }
    }

    /**
     * 有当前 Activity 时立即建预加载入池；否则登记请求，待下次 Resumed 补建。
     * 该广告位已在池中或仍在释放时不重复建。
     */
    override fun preload(request: R) {
        // Without an Activity, the request is only deferred, and only when the key is neither
        // reserved nor releasing.
        val placementId = placementIdOf(request)
        val activity = ActivityHolder.current
        if (activity == null) {
            synchronized(ownershipLock) {
                if (!pool.containsKey(placementId) && placementId !in releasing) {
                    requestRegistry.defer(placementId, request)
                }
            }
            return
        }
        buildAndPool(request, placementId, activity)
    }

    /**
     * Returns silently if the key is taken. The slot is reserved under the lock, while the factory
     * and load run outside it.
     */
    private fun buildAndPool(request: R, placementId: String, activity: Activity) {
        val entry = synchronized(ownershipLock) {
            if (pool.containsKey(placementId) || placementId in releasing) return
            requestRegistry.activate(placementId, request)
            PooledAdEntry<R>(request, activity).also { pool[placementId] = it }
        }
        buildReserved(request, placementId, activity, entry)
    }

    /**
     * With no gate, the load starts immediately on the calling thread.
     */
    private fun startPreloadLoad(state: PreloadableAdState, placementId: String) {
        val gate = backgroundLoadGate
        if (gate == null) {
            state.preloadLoad(); return
        }
        // The record is stored before calling the gate, so a gate that runs the task synchronously
        // still finds and removes it.
        val gatedLoad = GatedLoad()
        gatedLoads[state] = gatedLoad
        // If the gate itself throws, the record is removed so cancelGatedLoad will not find a
        // stale entry.
        val handle = try {
            gate { if (gatedLoad.claimed.compareAndSet(false, true)) { gatedLoads.remove(state, gatedLoad); state.preloadLoad() } }
        } catch (exception: Throwable) {
            gatedLoads.remove(state, gatedLoad)
            throw exception
        }
        // The handle is attached after the gate returns; it is kept even if the task already
        // claimed the load.
        handle?.let {
            gatedLoad.handle = it
            if (!gatedLoad.claimed.get()) {
                toBidDebugLogger.d { "preload queued behind ks start gate, placementId=$placementId" }
            }
        }
    }

    /**
     * 命中池中已预加载的 state 则借出并按需补建下一个；未命中走显示路径新建。
     */
    fun acquire(request: R, activity: Activity): PreloadableAdState {
        // A hit requires a built state and a successful conditional remove. An entry still
        // building yields a miss with no replenish. A hit that is not ready is retained in the
        // registry and not replenished now, so a new preload does not compete with it.
        ActivityHolder.bindHostActivity(activity)
        val placementId = placementIdOf(request)
        val (hit, fallbackReplenishRequest) = synchronized(ownershipLock) {
            val entry = pool[placementId]
            if (entry == null) null to requestRegistry.activeRequest(placementId)
            else {
                val precomputedState = entry.state
                if (precomputedState == null || !pool.remove(placementId, entry)) {
                    null to null
                } else {
                    val ready = precomputedState.isReady
                    if (!ready) requestRegistry.retainForNextHost(placementId)
                    LentAd(entry.request, precomputedState, entry.boundActivity, ready) to null
                }
            }
        }
        // The miss path builds a show-path state. It replenishes only when no entry exists and the
        // registry still holds an active request.
        if (hit == null) {
            AdPoolLendProbe.record("miss")
            // 未命中回退到显示路径正常建一条。
            val fallbackState = factory(request, activity, false)
            // 该广告位仍有登记的 active 请求时补建预加载。
            fallbackReplenishRequest?.let { replenish(it, placementId, activity) }
            return fallbackState
        }
        // A still-queued gated preload is withdrawn, so the lent state is loaded by the show path
        // instead.
        if (cancelGatedLoad(hit.state)) {
            toBidDebugLogger.d { "gated preload cancelled on acquire, show path loads directly, placementId=$placementId" }
        }
        AdPoolLendProbe.record(
            when {
                hit.state.isReady -> "ready"
                hit.state.isLoadInFlight() -> "loading"
                else -> "miss"
            }
        )
        // 取出即交接：脱离池，换成本次请求的选项，并挂上回池 handler。
        hit.state.setPooledLoadFailureListener(null); hit.state.detachFromPool(); hit.state.updateOptions(optionsOf(request))
        // The failure listener is cleared so dropFailedReturn cannot fire for a lent state. The
        // return handler gives the state back under the entry's original request and bound
        // Activity, not the acquiring one.
        hit.state.setPoolReturnHandler { returnedState ->
            giveBack(placementId, hit.request, hit.boundActivity.get(), returnedState)
        }

        // Since the hit entry has left the pool, buildAndPool can reserve the slot again on the
        // acquiring Activity.
        if (hit.replenishNow) replenish(hit.request, placementId, activity)
        else toBidDebugLogger.d { "preload replenish deferred to next host resume, lent state not ready, placementId=$placementId" }
        return hit.state
    }

    override fun clear(placementId: String) = releaseInternal(placementId)

    /**
     * Claims and empties the whole pool and registry under the lock, then releases every releasing
     * entry of every key, including ones started by other paths.
     */
    override fun clearAll() {
        val entries = synchronized(ownershipLock) {
            pool.forEach { (placementId, entry) -> claimForRelease(placementId, entry) }
            pool.clear()
            requestRegistry.clear()
            releasing.flatMap { (placementId, entries) -> entries.map { placementId to it } }
        }
        releaseClaimed(entries)
    }

    /**
     * A slot that is reserved but not yet built reports false.
     */
    override fun isReady(placementId: String): Boolean = synchronized(ownershipLock) {
        pool[placementId]?.state?.isReady == true
    }

    /**
     * claimed picks a single winner between the gate task and a cancel. handle is volatile because
     * it is written after the gate returns and read by cancel, possibly on another thread.
     */
    class GatedLoad {
        val claimed = AtomicBoolean(false)
        @Volatile var handle: KsStartGateCore.Cancellable? = null
    }
}
