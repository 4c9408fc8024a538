/*
 * Carries a list's exposure context down the composition and logs which films of a lazy list were
 * seen once scrolling stops. ProvideFilmListTracking remembers one FilmListTracking per source and
 * flag and publishes it through LocalFilmListTracking. FilmExposureVisibilityEffect reads the
 * source from that local, maps the visible item keys of a LazyListState to film ids through the
 * groups, and logs the films not logged before each time the list settles.
 */
package com.yy.myuko.shared.presentation.widget.film

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.Immutable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshotFlow
import androidx.compose.runtime.staticCompositionLocalOf
import co.touchlab.kermit.Logger
import com.yy.myuko.core.platform.logger
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.filter

/**
 * Built on first use, so the logger exists only once an exposure is logged.
 */
private val filmExposureLogger: Logger by lazy { logger("FilmExposure") }

/** 影片列表的曝光上下文：来源标记，以及曝光是否按可见性判定。 */
@Immutable
data class FilmListTracking(
    val source: String,
    val exposureByVisibility: Boolean,
)

/**
 * Null outside any ProvideFilmListTracking.
 */
val LocalFilmListTracking = staticCompositionLocalOf<FilmListTracking?> { null }

/** 为 [content] 里的影片列表提供曝光上下文。 */
@Composable
fun ProvideFilmListTracking(
    source: String,
    exposureByVisibility: Boolean,
    content: @Composable () -> Unit,
) {
    // Keeps the same instance while source and flag stay equal, so the provided value does not
    // change on every recomposition.
    val tracking = remember(source, exposureByVisibility) { FilmListTracking(source, exposureByVisibility) }
    CompositionLocalProvider(LocalFilmListTracking provides tracking, content = content)
}

/** 列表里一个 item（按 key）所带的影片。 */
@Immutable
data class FilmExposureGroup(
    val itemKey: Any,
    val filmIds: List<String>,
)

/**
 * 列表滚动停下时，把可见 item 里的影片记一次曝光；同一部片在本次组合里只记一次。
 */
@Composable
fun FilmExposureVisibilityEffect(listState: LazyListState, groups: List<FilmExposureGroup>) {
    val source = LocalFilmListTracking.current?.source ?: "unknown"
    /**
     * Keyed on the list state only, so new groups restart the effect but keep the ids already
     * logged.
     */
    val exposed = remember(listState) { HashSet<String>() }
    LaunchedEffect(listState, groups) {
        // Visible keys with no group add no films.
        val byKey = groups.associateBy { it.itemKey }
        // Only settled pairs pass, and distinctUntilChanged drops a settled layout that repeats
        // the same visible keys.
        snapshotFlow { listState.isScrollInProgress to listState.layoutInfo.visibleItemsInfo.map { it.key } }
            .filter { (scrolling, _) -> !scrolling }
            .distinctUntilChanged()
            .collect { (_, keys) ->
                val fresh = keys.flatMap { byKey[it]?.filmIds.orEmpty() }.filter { exposed.add(it) }
                // A filter on HashSet.add keeps only newly added ids: for visible items a with
                // films [1, 2] and b with [2, 3], fresh is [1, 2, 3] the first time and empty
                // afterwards, so nothing more is logged.
                if (fresh.isNotEmpty()) {
                    filmExposureLogger.i { "film_exposure source=$source films=${fresh.joinToString(",")}" }
                }
            }
    }
}
