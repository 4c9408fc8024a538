package com.yy.myuko.shared.presentation.screen.main.home

import com.yy.myuko.component.ktor.addressing.rdic.RdicCoreReadiness
import com.yy.myuko.component.ktor.addressing.rdic.RdicTransportConnectState
import com.yy.myuko.core.ui.foundation.viewmodel.StateMachineMviViewModel
import com.yy.myuko.shared.data.cache.CachePolicy
import com.yy.myuko.shared.presentation.common.ReconnectRefreshPolicy
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.StateFlow
import org.koin.core.component.KoinComponent

/**
 * Every parameter has a default, so the plain constructor ties this view model to process-wide
 * singletons: the transport recovery and down flows, core readiness, purged caches, the prompt
 * session and the first-frame seeder. Passing other values replaces those shared sources for this
 * instance only. enableTvEarlyView has no val, so only property initializers and init blocks can
 * read it, not later methods. Time defaults are a 3 s initial delay, an 8 s cap, a 15 s content
 * timeout, 3 s polling and a 150 ms debounce.
 */
class HomeViewModel(
    private val initialDelayMs: Long = 3_000L,
    private val maxDelayMs: Long = 8_000L,
    private val networkBackoffMs: List<Long> = ReconnectRefreshPolicy.DEFAULT_NETWORK_BACKOFF_MS,
    private val visibleRetryMs: List<Long> = ReconnectRefreshPolicy.DEFAULT_VISIBLE_RETRY_MS,
    private val categoriesRetryBackoffMs: List<Long> = CATEGORIES_RETRY_BACKOFF_MS,
    private val noticeRetryBackoffMs: List<Long> = NOTICE_RETRY_BACKOFF_MS,
    private val contentTimeoutMs: Long = 15_000L,
    /** 画面上の最初のコンテンツ読み込みに使う retry 間隔。 */
    private val contentFirstLoadRetryBackoffMs: List<Long> = CONTENT_FIRST_LOAD_RETRY_BACKOFF_MS,
    private val contentTimeoutRetryBackoffMs: List<Long> = CONTENT_TIMEOUT_RETRY_BACKOFF_MS,
    private val pollIntervalMs: Long = 3_000L,
    private val defaultDispatcher: CoroutineDispatcher = Dispatchers.Default,
    private val ioDispatcher: CoroutineDispatcher = Dispatchers.IO,
    /** 既定は process singleton の StateFlow。 */
    private val recoveryCount: StateFlow<Int> = RdicTransportConnectState.recoveryCount,
    private val isDown: StateFlow<Boolean> = RdicTransportConnectState.isDown,
    private val firstReadyCount: StateFlow<Int> = RdicCoreReadiness.process.firstReadyCount,
    /** init hook。既定は何もしない空実装。 */
    private val onInit: () -> Unit = {},
    /** 既定は [CachePolicy.purgedCaches]。 */
    private val purgedCaches: Flow<*> = CachePolicy.purgedCaches,
    /** 既定は [ContinueWatchingPromptSession.process]。 */
    private val promptSession: ContinueWatchingPromptSession =
        ContinueWatchingPromptSession.process,
    enableTvEarlyView: Boolean = true,
    /** 既定 [HomeAwayRefreshDebug.awayMillis]。 */
    private val awayMillis: Long = HomeAwayRefreshDebug.awayMillis,
    /** 既定は [HomeFirstFrameSeeder.process]。 */
    private val firstFrameSeeder: HomeFirstFrameSeeder = HomeFirstFrameSeeder.process,
    /** 既定 150ms。 */
    private val debounceMs: Long = 150L,
) : StateMachineMviViewModel<HomeState, HomeAction, HomeEffect>(), KoinComponent {

    /** 画面上の最初のフレーム seed とその所有者を一組として持つ。 */
    class OwnedSnapshotSeed(
        val seed: HomeFirstFrameSeeder.Seed,
        val owner: String?,
    )

}
