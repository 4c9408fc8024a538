package com.yy.myuko.shared.presentation.screen.main.home

import com.yy.myuko.shared.data.home.local.HomeFirstScreenSnapshots
import com.yy.myuko.shared.domain.home.usecase.GetCategoryContentUseCase
import com.yy.myuko.shared.presentation.screen.main.home.mapper.toUiModel
import com.yy.myuko.shared.presentation.screen.main.home.model.CategoryContentUiModel
import com.yy.myuko.shared.presentation.screen.main.home.model.CategoryUiModel
import kotlinx.atomicfu.atomic
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.first
import org.koin.mp.KoinPlatform
import kotlin.time.TimeSource
import com.yy.myuko.shared.data.account.AccountOwnerKey
import com.yy.myuko.shared.domain.auth.AuthRepository

/**
 * 当前登录态对应的账号 owner key；Koin 未启动、未绑定 AuthRepository 或读取失败时返回 null。
 */
internal val koinHomeOwner: () -> String? = {
    // Any Throwable from the Koin lookup or the key derivation becomes null, so callers never
    // see an exception. Looks only in the root scope; getOrNull yields null instead of throwing
    // when AuthRepository is not bound. Takes a snapshot of the current login state; later login
    // changes do not reach this result.
    runCatching {
        KoinPlatform.getKoinOrNull()?.scopeRegistry?.rootScope?.getOrNull<AuthRepository>()
            ?.loginState?.value
            ?.let { AccountOwnerKey.of(it) }
    }.getOrNull()
}

/**
 * 首页冷启秒开种子器：在 owner（当前用户标识）已知后预先计算首页 tabs + Recommend 首屏种子，
 * 供首帧按 owner 取用；任何异常都退化为无种子，不崩溃。
 */
class HomeFirstFrameSeeder(
    private val owner: () -> String? = koinHomeOwner,
    private val compute: suspend () -> Seed? = { computeFromKoin() },
) {

    /** 秒开种子：首页 tabs + Recommend 首屏 + 计算耗时。 */
    data class Seed(
        val tabs: List<CategoryUiModel>,
        val recommend: CategoryContentUiModel,
        val costMs: Long,
    )

    private val ready = atomic<Ready?>(null)
    // Set by load or takeReady; after that, a prewarm that finishes no longer stores its result.
    private val consumed = atomic(false)

    /** 一次预热的产物 + 预热时的 owner。 */
    class Ready(val owner: String, val seed: Seed?)

    /**
     * [prewarmWhenOwnerKnown] 的结局。`OwnerTimeout` = **等不到 owner**（预热未触发），与「owner 已知但
     * 种子为空」的 `Miss` 区分。
     */
    enum class PrewarmOutcome { Hit, Miss, OwnerTimeout }

    /**
     * 按给定 owner 计算种子；尚未被消费时存为就绪结果。返回是否得到种子。
     */
    private suspend fun prewarmFor(ownerId: String): Boolean {
        val seed = safeCompute()
        // A prewarm that ends after consumption drops its seed, so no stale result is left for a
        // later take.
        val r = Ready(ownerId, seed)
        ready.value = r
        if (consumed.value) ready.compareAndSet(r, null)
        return seed != null
    }

    /** 运行 `compute()`：取消照常上抛，其余异常视为无种子。 */
    private suspend fun safeCompute(): Seed? =
        try {
            compute()
        } catch (e: CancellationException) {
            // Cancellation is rethrown so timeouts and scope cancellation still stop the caller;
            // any other failure just means no seed.
            throw e
        } catch (e: Throwable) {
            null
        }

    /**
     * 预热入口：**先等 owner 非空**（至多 [timeoutMs]）再预热；等不到则**不调 compute**，
     * 返 `PrewarmOutcome.OwnerTimeout` 供调用方观测。
     */
    suspend fun prewarmWhenOwnerKnown(
        ownerFlow: Flow<String?>,
        timeoutMs: Long = 5_000L,
    ): PrewarmOutcome {
        // Null owners are skipped; on timeout the collection is cancelled and compute never runs.
        val ownerId = withTimeoutOrNull(timeoutMs) { ownerFlow.filterNotNull().first() }
            ?: return PrewarmOutcome.OwnerTimeout
        return if (prewarmFor(ownerId)) PrewarmOutcome.Hit else PrewarmOutcome.Miss
    }

    /**
     * 标记已消费并清掉旧的就绪结果；owner 已知时直接计算一份种子返回。
     */
    suspend fun load(): Seed? {
        // Marked consumed before computing, so a prewarm still running cannot store a result
        // afterwards.
        consumed.value = true
        ready.value = null
        if (owner() == null) return null   // owner 未知：不计算
        return safeCompute()
    }

    /**
     * 取**属于当前 owner** 的就绪结果（无则 `null`），只取一次；owner 不匹配则丢弃。
     */
    fun takeReady(): Ready? {
        consumed.value = true
        // getAndSet makes the take single-shot: the result is removed even when the owner check
        // below rejects it.
        val r = ready.getAndSet(null) ?: return null
        val now = owner() ?: return null
        return if (r.owner == now) r else null
    }

    companion object {
        /** 进程级单例。 */
        val process: HomeFirstFrameSeeder = HomeFirstFrameSeeder()

        /**
         * 默认 `compute`：经 `KoinPlatform.getKoinOrNull()` 从根作用域取 [HomeFirstScreenSnapshots] 与
         * [GetCategoryContentUseCase] 后交给 [computeSeed]；Koin 未启动 → null。
         */
        internal fun computeFromKoin(): Seed? {
            // Without a started Koin, nothing is resolved and no seed is produced.
            val koin = KoinPlatform.getKoinOrNull() ?: return null   // Koin 未起 → 不预热
            val snap = koin.scopeRegistry.rootScope
                .getOrNull<HomeFirstScreenSnapshots>()
            val useCase = koin.scopeRegistry.rootScope
                .getOrNull<GetCategoryContentUseCase>()
            return computeSeed(snap, useCase)
        }

        /**
         * **纯**种子计算内核（不触 Koin）—— 经 [HomeFirstScreenSnapshots] 读 tabs 快照、
         * [GetCategoryContentUseCase] 读 Recommend 缓存快照，计时后经 [seedOf] 装配。任一环异常/空 → null。
         */
        fun computeSeed(
            snap: HomeFirstScreenSnapshots?,
            useCase: GetCategoryContentUseCase?,
        ): Seed? {
            val start = TimeSource.Monotonic.markNow()
            // A throwing peekTabs and a list left empty by the filter both end as null tabs.
            val tabs = runCatching { snap?.peekTabs() }.getOrNull()
                ?.asSequence()
                ?.filter { it.id != "99" } // Recommend 不混入 tabs
                ?.map { CategoryUiModel(id = it.id, name = it.name, alias = it.alias, icon = it.icon) }
                ?.toList()
                ?.takeIf { it.isNotEmpty() }
            val recommend = runCatching {
                useCase?.peekSnapshot("99")?.toUiModel()
            }.getOrNull()
            // Elapsed time is monotonic and covers both snapshot reads.
            return seedOf(tabs, recommend, start.elapsedNow().inWholeMilliseconds)
        }

        /**
         * 纯装配：tabs + Recommend 都非空才成种子，`costMs` 透传。
         */
        fun seedOf(
            tabs: List<CategoryUiModel>?,
            recommend: CategoryContentUiModel?,
            costMs: Long,
        ): Seed? =
            if (!tabs.isNullOrEmpty() && recommend != null) Seed(tabs, recommend, costMs) else null
    }
}
