package com.yy.myuko.shared.presentation.screen.main.home

import com.yy.myuko.core.ui.foundation.viewmodel.StateMachineMviViewModel
import com.yy.myuko.shared.presentation.screen.main.home.mapper.toUiModel
import kotlin.coroutines.cancellation.CancellationException
import kotlin.time.TimeSource
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.koin.core.component.KoinComponent

class HomeViewModel :
    StateMachineMviViewModel<HomeState, HomeAction, HomeEffect>(),
    KoinComponent {
    /** 首屏图片预热只触发一次。 */
    private var firstScreenContentSeen = false

    internal val firstScreenTrace: HomeFirstScreenTrace

    /** 启动预取 + 首屏图片预热共用的作用域。 */
    private val prefetchScope: CoroutineScope

    /** prefetch 的 per-category 互斥 + TTL 节流。 */
    private val prefetchMutex = Mutex()
    /**
     * Both collections are only touched under prefetchMutex.
     */
    private val prefetchInFlight = mutableSetOf<String>()

    private val prefetchMarks = mutableMapOf<String, TimeSource.Monotonic.ValueTimeMark>()

    /**
     * 按分类内容状态打首屏埋点：Loading 记请求发出（cache=miss），
     * Refreshing 记缓存命中并视为首个内容就绪，Loaded 记就绪来源，Error 记失败。
     */
    internal fun markFirstScreenContent(
        category: String,
        state: CategoryContentState,
    ) {
        when (state) {
            is CategoryContentState.Loading -> {
                firstScreenTrace.mark(HomeFirstScreenPoint.ContentRequestSent, "category=$category cache=miss")
            }
            is CategoryContentState.Content.Refreshing -> {
                // A cache hit counts as both request sent and first content ready in the same
                // call.
                firstScreenTrace.mark(HomeFirstScreenPoint.ContentRequestSent, "category=$category cache=hit")
                firstScreenTrace.mark(HomeFirstScreenPoint.FirstContentReady, "category=$category source=cache")
                markFirstContentResponse()
            }
            is CategoryContentState.Content.Loaded -> {
                firstScreenTrace.mark(
                    HomeFirstScreenPoint.FirstContentReady,
                    "category=$category source=${if (state.refreshFailed) "cache" else "network"}",
                )
            }
            is CategoryContentState.Error -> {
                firstScreenTrace.mark(HomeFirstScreenPoint.FirstContentFailed, "category=$category")
            }
            else -> Unit
        }
    }

    // ------------------------------------------------------------------
    // 内容预拉取 + 缓存
    // ------------------------------------------------------------------

    /**
     * 预取当前分类「邻域」内容。
     *
     * 只取仍可回填（[isPrefetchFillable]）的分类；预取集合不进 state。
     * 分批进行，两批之间延迟，揉匀请求峰值。
     */
    internal suspend fun prefetchAround(intensity: Int) {
        // Nothing is prefetched until the category list has loaded.
        val loaded = state.value.categoriesLoadState as? CategoriesLoadState.Loaded ?: return
        val categoryIndex = state.value.categoryIndex
        val categoryContents = state.value.categoryContents
        val categories = loaded.categories
        val targetIndexes =
            prefetchTargetIndices(
                categoryCount = categories.size,
                centerIndex = categoryIndex,
                intensity = intensity,
            ) { index ->
                val categoryId = categories[index].id
                isPrefetchFillable(state.value, categoryId, categoryContents[categoryId])
            }
        // distinct keeps one id from being fetched twice in the same pass.
        val categoryIds = targetIndexes.map { index -> categories[index].id }.distinct()
        if (categoryIds.isEmpty()) return
        // 分批拉取：每 2 个一组，组间延迟 300ms（prefetchCategory 自身按 TTL 节流）
        categoryIds.chunked(2).forEachIndexed { index, group ->
            if (index > 0) {
                delay(300)
            }
            // Waits for the whole group before the next delay. For example, 5 ids give groups of
            // 2, 2 and 1, with two 300ms pauses.
            coroutineScope {
                group
                    .map { id ->
                        async {
                            runCatching { prefetchCategory(id) }
                                .onFailure { throwable ->
                                    if (throwable is CancellationException) throw throwable
                                    logger.w(throwable) { "预取内容失败：category=$id" }
                                }
                        }
                    }.awaitAll()
            }
        }
    }

    /**
     * 预取某分类内容并写入缓存。命中 TTL 内直接 no-op。
     *
     * 防并发：只有成功进入 inFlight 的人才发请求（同 category 已在拉取时直接 return）；
     * 退出必经 finally 清 inFlight。
     * 完成后 dispatch [HomeAction.CategoryContentPrefetched] 回填 categoryContents。
     *
     * **缓存兜底**：返回的是缓存兜底（isCacheFallback = true）时，既不 dispatch
     * [HomeAction.CategoryContentPrefetched]，也不进 [prefetchMarks]（不误标 TTL）。
     */
    internal suspend fun prefetchCategory(category: String) {
        // Checking in-flight and TTL and claiming the slot happen under one lock, so two
        // concurrent callers for the same category never both fetch.
        val shouldFetch =
            prefetchMutex.withLock {
                if (category in prefetchInFlight) {
                    false
                } else {
                    val lastPrefetchAt = prefetchMarks[category]
                    // The monotonic mark is unaffected by wall-clock changes.
                    if (lastPrefetchAt != null && lastPrefetchAt.elapsedNow() < ContentPrefetchConfig.TTL) {
                        false
                    } else {
                        prefetchInFlight.add(category)
                        true
                    }
                }
            }
        if (!shouldFetch) return

        try {
            getCategoryContentUseCase(category)
                .onRight { data ->
                    if (data.isCacheFallback) {
                        // 缓存兜底：不回填、不 dispatch、不记 TTL。
                        logger.d { "启动预取｜category=$category result=cache_fallback ⇒ 不回填、不记 TTL" }
                    } else {
                        // 只有拉到非兜底数据才记 TTL；失败路径不写 mark、不 dispatch，保留下次重试空间。
                        prefetchMutex.withLock {
                            // Only non-fallback data records a mark. A failure (no onRight) or a
                            // cache fallback leaves it unset, so the next call retries at once.
                            prefetchMarks[category] = TimeSource.Monotonic.markNow()
                        }
                        val page = data.toUiModel()
                        dispatchAction(HomeAction.CategoryContentPrefetched(category, page))
                        // 素材预热：scope.launch 不阻塞关键路径。
                        val urls = collectPrewarmImageUrls(page)
                        if (urls.isNotEmpty()) {
                            // Not awaited; prefetchCategory returns before prewarming finishes.
                            prefetchScope.launch { imagePrewarmer.prewarm(urls) }
                        }
                    }
                }
        } finally {
            // Runs on success, failure and cancellation alike; without it a failed fetch would
            // leave the category blocked for good.
            prefetchMutex.withLock { prefetchInFlight.remove(category) }
        }
    }

    /**
     * 首屏缓存命中时预热首屏图片（仅 [CategoryContentState.Content.Refreshing]；无缓存不预热）。
     * 只在首次见到内容时触发一次（[firstScreenContentSeen]）。
     */
    internal fun prewarmFirstScreenImagesOnCacheHit(
        category: String,
        state: CategoryContentState,
    ) {
        if (firstScreenContentSeen) return
        if (state !is CategoryContentState.Content) return
        // The flag is set before the Refreshing check, so a first Loaded content uses up the one
        // chance and no prewarm follows.
        firstScreenContentSeen = true

        // 仅 Refreshing 预热；其它内容状态不预热。
        if (state is CategoryContentState.Content.Refreshing) {
            val urls = collectFirstScreenPrewarmImages(state.content)
            if (urls.isNotEmpty()) {
                firstScreenTrace.mark(
                    HomeFirstScreenPoint.FirstScreenImagesPrewarmStarted,
                    "category=$category images=${urls.size}",
                )
                launchFirstScreenPrewarm(
                    scope = prefetchScope,
                    urls = urls,
                    prewarmer = imagePrewarmer,
                ) { outcome, exited ->
                    onFirstScreenPrewarmOutcome(this, category, outcome, exited)
                }
            }
        }
    }
}
