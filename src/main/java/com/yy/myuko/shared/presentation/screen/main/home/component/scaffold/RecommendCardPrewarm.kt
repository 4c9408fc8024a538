/*
 * Mounts recommendation cards one at a time into an invisible zero-size layout at startup, so card
 * composition and measurement run without showing anything. A frame-paced coroutine advances a
 * shared index state. Each recomposition emits only the card keyed to that index. Cards get a
 * dedicated image loader through composition locals. That loader's interceptor suspends on prewarm
 * cover addresses and fails all other requests, and it is shut down when the composable leaves
 * composition.
 */
package com.yy.myuko.shared.presentation.screen.main.home.component.scaffold

import android.content.Context
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.Layout
import androidx.compose.ui.layout.Measurable
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import coil3.ImageLoader
import coil3.PlatformContext
import coil3.disk.DiskCache
import coil3.memory.MemoryCache
import coil3.intercept.Interceptor
import coil3.request.ErrorResult
import com.yy.myuko.core.ui.foundation.widgets.LocalFallbackCoverImageUrl
import com.yy.myuko.core.ui.foundation.widgets.LocalImageLoader
import com.yy.myuko.shared.presentation.screen.main.home.model.VideoModuleDisplayFieldsUiModel
import com.yy.myuko.shared.presentation.widget.film.FilmUiModel
import kotlinx.coroutines.awaitCancellation

/**
 * Grid size passed unchanged to every prewarm card; the host layout itself still reports 0×0.
 */
private val PREWARM_CARD_SIZE = DpSize(110.dp, 154.dp)

/** 预热卡总数。 */
private const val PREWARM_CARD_COUNT = 48

/**
 * Chosen by index % 2: even indices show title and badge, odd indices also show the episode field.
 */
private val PREWARM_DISPLAY_FIELDS = listOf(
    VideoModuleDisplayFieldsUiModel(title = true, episode = false, badge = true, rank = false),
    VideoModuleDisplayFieldsUiModel(title = true, episode = true, badge = true, rank = false),
)

/** 空点击回调，避免每次合成新建 lambda。 */
private val NoOpFilmClick: (FilmUiModel) -> Unit = {}

/**
 * 启动期一次性推荐卡预热。
 *
 * 先等 6 帧，之后每次只挂载 1 张推荐卡，再等 2 帧切到下一张，共 [PREWARM_CARD_COUNT] 张，
 * 全部完成后不再挂载任何内容。
 *
 * 使用专用离线 `ImageLoader`：预热封面地址的加载一直挂起，其余请求直接返回 Error。
 * 卡片以 0 尺寸布局、清空语义的方式挂载，不可见。
 */
@Composable
fun RecommendCardSplashPrewarm(modifier: Modifier = Modifier) {
    val context = LocalContext.current
    // The loader is rebuilt only when the context changes; the effect below keys on it so each
    // replaced loader is shut down.
    val imageLoader = remember(context) { recommendPrewarmImageLoader(context) }
    DisposableEffect(imageLoader) {
        // Runs when the composable leaves composition or when a new loader replaces this one.
        onDispose { imageLoader.shutdown() }
    }
    // >= 0 且 < PREWARM_CARD_COUNT 才挂卡；完成后收尾。
    var index by remember { mutableIntStateOf(-1) }
    // Keyed on Unit, so it runs once per entry into composition; if the composable leaves and
    // returns, remember resets index to -1 and the sequence restarts.
    LaunchedEffect(Unit) {
        // 开始前先等 6 帧。
        repeat(6) { withFrameNanos {} }
        // Example: index starts at -1, so the loop sets 0 through 47, which is 48 cards, and stops
        // at 47 because 48 < 48 is false.
        while (index + 1 < PREWARM_CARD_COUNT) {
            index++
            // 每挂一张卡后等 2 帧。
            repeat(2) { withFrameNanos {} }
        }
        // Moving index past the range makes the guard below return early, which removes the last
        // card and the local overrides. The whole run takes about 6 + 48 × 2 = 102 frames.
        index = PREWARM_CARD_COUNT
    }
    // Covers both -1 (still waiting) and 48 (finished); in either case nothing is emitted.
    if (index !in 0 until PREWARM_CARD_COUNT) return
    // 预热期间使用离线 loader，并关闭兜底封面。
    CompositionLocalProvider(
        LocalImageLoader provides imageLoader,
        LocalFallbackCoverImageUrl provides null,
    ) {
        Layout(
            content = {
                key(index) {
                    // 统计已合成的预热卡数量。
                    SideEffect { RecommendCardPrewarmStats.composedCards++ }
                    // key(index) gives each index its own group, so the previous card is disposed
                    // and a fresh one composed instead of recomposed with new arguments.
                    VideoModuleFilmCard(
                        displayFields = PREWARM_DISPLAY_FIELDS[index % PREWARM_DISPLAY_FIELDS.size],
                        gridCardSize = PREWARM_CARD_SIZE,
                        // 每张卡使用不同的封面地址。
                        item = prewarmFilm(index),
                        index = index,
                        onClick = NoOpFilmClick,
                    )
                }
            },
            // 不可见的预热内容，不提供语义。
            modifier = modifier.clearAndSetSemantics { },
        ) { measurables: List<Measurable>, constraints: Constraints ->
            // 子项按父约束的最大宽高测量，自身占 0 尺寸且不放置子项。
            val childConstraints = Constraints(
                minWidth = 0,
                maxWidth = constraints.maxWidth,
                minHeight = 0,
                maxHeight = constraints.maxHeight,
            )
            // Each child still runs its measure pass even though it is never placed.
            for (measurable in measurables) measurable.measure(childConstraints)
            // Without placement the children are not drawn.
            layout(0, 0) {}
        }
    }
}

/** 按 index 生成封面地址唯一的预热用影视数据。 */
private fun prewarmFilm(index: Int): FilmUiModel =
    FilmUiModel(
        id = "prewarm-$index",
        title = "预热",
        subTitle = "",
        coverUrl = "myuko-prewarm://cover/$index",
        posterUrl = "",
        totalEpisodes = 12,
        currentEpisodes = (index % 12) + 1,
        isFinished = index % 2 == 0,
        playCount = 0,
        score = 8.0,
        tags = "",
    )

/**
 * Memory and disk caches are disabled, so prewarm requests store nothing.
 */
internal fun recommendPrewarmImageLoader(context: Context): ImageLoader = ImageLoader
    .Builder(PlatformContext.INSTANCE)
    .memoryCache(null as MemoryCache?)
    .diskCache(null as DiskCache?)
    .components {
        add(
            Interceptor { chain ->
                if (chain.request.data.toString().startsWith("myuko-prewarm:")) {
                    // Suspends until the request's coroutine is cancelled, for example when the
                    // card is disposed, so these requests never complete.
                    awaitCancellation()
                } else {
                    // Any other data fails immediately with this error instead of being loaded.
                    ErrorResult(
                        image = null,
                        request = chain.request,
                        throwable = IllegalStateException("recommend prewarm loader is offline"),
                    )
                }
            },
        )
    }.build()
