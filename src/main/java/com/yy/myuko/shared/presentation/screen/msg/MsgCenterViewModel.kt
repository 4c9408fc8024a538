/*
 * Builds the message-center screen state from two cache-first loaders, one for sessions and one
 * for platform notices. The initial state is built synchronously from whatever both loaders
 * already hold. load and refreshFromStaleBar push the local snapshots again, then request fresh
 * data in a background coroutine. Sessions are requested first and notices after them, and each
 * result event is turned into a reducer that is applied through updateState. Two flags carry state
 * between these steps: isShowingCache decides whether a failure marks the cached view stale or
 * shows an error, and networkFrameReported limits the network first-frame report to one call.
 */
package com.yy.myuko.shared.presentation.screen.msg

import com.yy.myuko.core.ui.foundation.viewmodel.AbsMvvmViewModel
import com.yy.myuko.core.ui.foundation.widgets.toast.GlobalToaster
import com.yy.myuko.core.ui.foundation.widgets.toast.failed
import com.yy.myuko.shared.data.cache.CacheCheckTrigger
import com.yy.myuko.shared.data.cache.CacheFirstEvent
import com.yy.myuko.shared.data.cache.CacheFirstLoader
import com.yy.myuko.shared.data.notice.local.NoticeReadSettings
import com.yy.myuko.shared.domain.download.DownloadNetworkMonitor
import com.yy.myuko.shared.domain.notice.model.Notice
import com.yy.myuko.shared.domain.notice.usecase.NoticeListUseCase
import com.yy.myuko.shared.domain.notification.error.NotificationError
import com.yy.myuko.shared.domain.notification.error.toFriendlyMessage
import com.yy.myuko.shared.domain.notification.model.MsgCenterData
import com.yy.myuko.shared.domain.notification.model.NoticeSessionIds
import com.yy.myuko.shared.domain.notification.model.SessionOverview
import com.yy.myuko.shared.domain.notification.usecase.GetSessionsUseCase
import com.yy.myuko.shared.presentation.common.CacheFirstFrameReporter
import com.yy.myuko.shared.presentation.common.CacheFirstFrameSource
import com.yy.myuko.shared.presentation.screen.platformnotice.PlatformNoticeCache
import com.yy.myuko.shared.presentation.screen.platformnotice.PlatformNoticeStore
import com.yy.myuko.shared.presentation.screen.platformnotice.hasAnyUnread
import kotlinx.coroutines.launch
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

class MsgCenterViewModel(
    onFirstFrame: ((String) -> Unit)?,
    private val loader: CacheFirstLoader<MsgCenterData>,
    private val noticeLoader: CacheFirstLoader<List<Notice>>,
) : AbsMvvmViewModel<MsgCenterUiState, Any>(),
    KoinComponent {

    /**
     * Falls back to the shared MsgSessionsCache and PlatformNoticeCache loaders, so every instance
     * built this way reads and writes the same caches.
     */
    constructor(onFirstFrame: ((String) -> Unit)? = null) : this(
        onFirstFrame,
        MsgSessionsCache.loader,
        PlatformNoticeCache.loader,
    )

    private val getSessionsUseCase: GetSessionsUseCase by inject()
    private val firstFrameReporter = CacheFirstFrameReporter(
        "msg_sessions",
        onFirstFrame,
    )
    /**
     * Set only in initialFrame, to what the loader's cold-start shouldCheck returns. It is cleared
     * when network data arrives, and the Failed branch reads it to pick between the stale flag and
     * an error message.
     */
    private var isShowingCache: Boolean = false
    /**
     * Lets reportNetworkFrame report only the first network outcome, whether that is success or
     * failure.
     */
    private var networkFrameReported: Boolean = false

    /**
     * initialFrame runs during property initialisation, so this must stay below firstFrameReporter
     * and isShowingCache. If it moved above them, the reporter would not exist yet, and the later
     * `= false` initializer would overwrite the flag that initialFrame sets.
     */
    override val initialState: MsgCenterUiState = initialFrame()

    // 把本地缓存（会话 + 公告）推入 UiState；两份缓存都还没准备好时直接跳过
    private fun applyLocal() {
        val msgData = loader.peek()
        val notices = noticeLoader.peek()
        // If only one cache has data, only that part of the state is replaced and the other part
        // stays as it is.
        if (msgData == null && notices == null) return
        updateState {
            val msgState = if (msgData != null) copy(gridSessions = msgData.grid, dynamicSessions = msgData.dynamic) else this
            if (notices != null) msgState.withPlatformNotices(notices) else msgState
        }
    }

    // 同步落首屏：grid 占位 + 可选 cache 数据 + 公告 peek
    private fun initialFrame(): MsgCenterUiState {
        val base = MsgCenterUiState(
            gridSessions = NoticeSessionIds.FixedGrid.map { SessionOverview.empty(it) },
            dynamicSessions = emptyList(),
        )
        val withNotices = noticeLoader.peek()?.let { base.withPlatformNotices(it) } ?: base
        // With no session snapshot, no cache frame is reported and isShowingCache stays false, so
        // a later failure shows an error instead of the stale flag.
        val msgCache = loader.peek() ?: return withNotices
        firstFrameReporter.report(CacheFirstFrameSource.Cache)
        isShowingCache = loader.shouldCheck(trigger = CacheCheckTrigger.ColdStart)
        return withNotices.copy(
            gridSessions = msgCache.grid,
            dynamicSessions = msgCache.dynamic,
        )
    }

    fun load() = loadInternal(forceRefresh = false)

    fun refreshFromStaleBar() = loadInternal(forceRefresh = true)

    private fun loadInternal(forceRefresh: Boolean) {
        logger.d { "load() called, requesting sessions..." }
        // Re-applies the current cache snapshots synchronously before the network request starts.
        applyLocal()
        // NoticeListUseCase 从 root scope 可选解析，未注册时为 null
        val noticeListUseCase = getKoin().scopeRegistry.rootScope.getOrNull<NoticeListUseCase>()
        backgroundScope.launch {
            // The notice request waits until the sessions event has been reduced and applied, so a
            // slow sessions call also delays notices.
            val sessionsEvent = loader.request(forceRefresh) { getSessionsUseCase.execute() }
            val reduce = sessionsReducer(sessionsEvent, forceRefresh)
            updateState { reduce(it) }
            if (noticeListUseCase != null) {
                val noticeEvent = noticeLoader.request(forceRefresh) { noticeListUseCase.execute() }
                noticeReducer(noticeEvent)?.let { reduce -> updateState { reduce(it) } }
            }
        }
    }

    // 网络数据到达：退出缓存态、上报首帧，并把会话列表写入 UiState（同时清除错误与刷新失败标记）
    private fun networkReducer(data: MsgCenterData): (MsgCenterUiState) -> MsgCenterUiState {
        // These side effects run when the reducer is built in sessionsReducer, not when
        // updateState applies it.
        isShowingCache = false
        reportNetworkFrame(CacheFirstFrameSource.Network)
        logger.d {
            val sb = StringBuilder()
            sb.appendLine("load() succeeded, received ${data.grid.size} grid items + ${data.dynamic.size} dynamic items")
            for (s in data.grid) sb.appendLine("  [${s.sessionId}] unread=${s.unreadCount}, lastTime=${s.lastMessageTime}")
            for (s in data.dynamic) sb.appendLine("  [${s.sessionId}] unread=${s.unreadCount}, category='${s.category}', lastTime=${s.lastMessageTime}")
            sb.toString()
        }
        // Clears any earlier error text and the stale-refresh flag along with replacing both
        // lists.
        return { it.copy(gridSessions = data.grid, dynamicSessions = data.dynamic, error = null, showCacheRefreshError = false) }
    }

    // 公告事件的 reducer 工厂：Updated 时把列表喂给 `withPlatformNotices`；Failed 只记日志，其余事件不改 state
    private fun noticeReducer(
        event: CacheFirstEvent<List<Notice>>,
    ): ((MsgCenterUiState) -> MsgCenterUiState)? = when (event) {
        is CacheFirstEvent.Updated -> { state -> state.withPlatformNotices(event.value) }
        is CacheFirstEvent.Failed -> {
            logger.w { "platform notice load failed: ${event.error}" }
            null
        }
        else -> null
    }

    private fun reportNetworkFrame(source: CacheFirstFrameSource) {
        if (networkFrameReported) return
        networkFrameReported = true
        firstFrameReporter.report(source)
    }

    // 会话加载事件的 reducer：
    //   - Updated：用网络数据刷新
    //   - Unchanged / Skipped：有缓存时把缓存数据按网络帧处理，否则保持 state
    //   - Discarded：保持 state
    //   - Failed：正在展示缓存时标记刷新失败（手动刷新时额外 toast），否则写入错误文案
    private fun sessionsReducer(
        event: CacheFirstEvent<MsgCenterData>,
        forceRefresh: Boolean,
    ): (MsgCenterUiState) -> MsgCenterUiState {
        return when (event) {
            is CacheFirstEvent.Updated -> networkReducer(event.value)

            // When a snapshot exists, it goes through networkReducer, which clears isShowingCache
            // and reports a Network first frame even though no new data came back.
            CacheFirstEvent.Unchanged, CacheFirstEvent.Skipped -> {
                val cached = loader.peek()
                if (cached != null) {
                    networkReducer(cached)
                } else {
                    KEEP_STATE
                }
            }

            CacheFirstEvent.Discarded -> KEEP_STATE

            is CacheFirstEvent.Failed -> {
                // Errors that are not a NotificationError are wrapped in NetworkFailed using their
                // string form.
                val error = event.error as? NotificationError ?: NotificationError.NetworkFailed("${event.error}")
                logger.w { "load() failed: ${error.message}" }
                // A failure also counts as the first network outcome, so a later success does not
                // report again.
                reportNetworkFrame(CacheFirstFrameSource.Failed)
                if (isShowingCache) {
                    if (forceRefresh) {
                        // If no DownloadNetworkMonitor is registered, the device is treated as
                        // online.
                        val networkAvailable = getKoin().scopeRegistry.rootScope
                            .getOrNull<DownloadNetworkMonitor>()?.isOnline?.value ?: true
                        GlobalToaster.failed(
                            staleBarRefreshFailureTip(error, networkAvailable),
                        )
                    }
                    // Keeps the cached lists on screen and only raises the stale-refresh flag. The
                    // error field is left untouched.
                    return { it.copy(showCacheRefreshError = true) }
                }
                val message = error.toFriendlyMessage()
                return { it.copy(error = message) }
            }
        }
    }

    // 把公告列表写入 PlatformNoticeStore，再把首条公告和是否有未读写入 state。
    // NoticeReadSettings 不可用时按没有已读记录处理
    private fun MsgCenterUiState.withPlatformNotices(
        notices: List<Notice>,
    ): MsgCenterUiState {
        // Writes to the store on every call, which includes initialFrame and applyLocal as well as
        // network updates.
        PlatformNoticeStore.put(notices)
        val readSettings = getKoin().scopeRegistry.rootScope.getOrNull<NoticeReadSettings>()
        val readIds: Set<String> = readSettings?.getAllReadIds() ?: emptySet()
        // For an empty list, platformNotice becomes null.
        return copy(
            platformNotice = notices.firstOrNull(),
            hasUnreadPlatformNotice = notices.hasAnyUnread(readIds),
        )
    }

    private companion object {
        // 原样返回 state 的 reducer
        private val KEEP_STATE: (MsgCenterUiState) -> MsgCenterUiState = { it }
    }

}
