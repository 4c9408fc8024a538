/*
 * Drives the system notification screen: it shows any cached system notices at once, then
 * refreshes them in the background through a cache-first loader whose fetch keeps only system
 * payloads. Each load raises an in-flight counter, runs on the background scope, turns thrown
 * errors into a Failed event and hands the event to onLoadEvent, which updates UI state. Updated
 * or unchanged loads then mark the "system" session read on the server, and only after that
 * succeeds copy the read state into the system, session and platform notice caches. Pull failures
 * show a toast, while other failures show error text only when the list is empty.
 */
package com.yy.myuko.shared.presentation.screen.notification

import arrow.core.Either
import arrow.core.right
import com.yy.myuko.core.ui.foundation.viewmodel.AbsMvvmViewModel
import com.yy.myuko.core.ui.foundation.widgets.toast.GlobalToaster
import com.yy.myuko.core.ui.foundation.widgets.toast.failed
import com.yy.myuko.shared.data.cache.CacheCheckTrigger
import com.yy.myuko.shared.data.cache.CacheFirstEvent
import com.yy.myuko.shared.data.cache.CacheFirstLoader
import com.yy.myuko.shared.domain.download.DownloadNetworkMonitor
import com.yy.myuko.shared.domain.notification.error.NotificationError
import com.yy.myuko.shared.domain.notification.error.toFriendlyMessage
import com.yy.myuko.shared.domain.notification.model.MessageListResult
import com.yy.myuko.shared.domain.notification.model.MsgCenterData
import com.yy.myuko.shared.domain.notification.model.Notice
import com.yy.myuko.shared.domain.notification.model.NoticePayload
import com.yy.myuko.shared.domain.notification.usecase.GetMessagesUseCase
import com.yy.myuko.shared.domain.notification.usecase.MarkReadUseCase
import com.yy.myuko.shared.presentation.screen.msg.MessagePageCache
import com.yy.myuko.shared.presentation.screen.msg.MsgSessionsCache
import com.yy.myuko.shared.presentation.screen.msg.markAllReadLocally
import com.yy.myuko.shared.presentation.screen.msg.markPlatformNoticesReadLocally
import com.yy.myuko.shared.presentation.screen.msg.markSessionReadLocally
import com.yy.myuko.shared.presentation.screen.msg.staleBarRefreshFailureTip
import com.yy.myuko.shared.presentation.screen.platformnotice.PlatformNoticeCache
import com.yy.myuko.shared.presentation.widget.offlineAwareErrorText
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.flow.updateAndGet
import kotlinx.coroutines.launch
import org.koin.core.Koin
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

/**
 * 系统通知 ViewModel。
 *
 * 消息列表先读缓存([CacheFirstLoader])再静默拉取,支持下拉刷新。
 * 加载成功(或未变化)后标记本会话已读:服务端标记成功后,
 * 本地同步更新系统消息、会话列表与平台公告缓存的已读状态。
 */
class NotificationViewModel(
    private val loader: CacheFirstLoader<List<Notice<NoticePayload.System>>>,
    private val sessionsLoader: CacheFirstLoader<MsgCenterData>,
    private val platformNoticeLoader: CacheFirstLoader<List<com.yy.myuko.shared.domain.notice.model.Notice>>?,
) : AbsMvvmViewModel<NotificationUiState, Any>(), KoinComponent {

    /**
     * The no-argument constructor binds every instance built this way to the shared message,
     * session and platform notice caches, so reads and read-marks go through the same cached data.
     */
    constructor() : this(
        loader = MessagePageCache.system,
        sessionsLoader = MsgSessionsCache.loader,
        platformNoticeLoader = PlatformNoticeCache.loader,
    )

    /**
     * Both use cases are resolved lazily through Koin on first use, which happens inside the
     * background coroutine of a load or mark, not at construction.
     */
    private val getMessagesUseCase: GetMessagesUseCase by inject()
    private val markReadUseCase: MarkReadUseCase by inject()

    // 初值取缓存同步 peek 的结果,有缓存则直接展示列表。
    override val initialState: NotificationUiState =
        loader.peek()?.let { NotificationUiState(isLoading = false, messages = it) } ?: NotificationUiState()

    // 进行中的加载数;归零时结束下拉刷新状态。
    private val inFlightLoads = MutableStateFlow(0)

    /**
     * This must stay below the property declarations, because load touches inFlightLoads, which
     * would not yet be initialized if init ran first.
     */
    init {
        load(CacheCheckTrigger.PageEnter)
    }

    /**
     * onLoadEvent uses this to look up the optional network monitor.
     */
    override fun getKoin(): Koin = super<KoinComponent>.getKoin()

    /**
     * Reloads with the Foreground trigger and sets no refreshing flag, so a failure takes the
     * non-toast path.
     */
    fun onAppForeground() {
        load(CacheCheckTrigger.Foreground)
    }

    /**
     * 下拉刷新。加载或刷新进行中时忽略。
     * fromPull=true → 失败时以 toast 提示(按网络状态给出文案)。
     */
    fun pullRefresh() {
        val current = state.value
        if (current.isLoading || current.isRefreshing) return
        // Setting isRefreshing before loading makes the guard above reject repeated pulls until
        // the in-flight counter drops to zero.
        updateState { it.copy(isRefreshing = true) }
        load(CacheCheckTrigger.Manual, fromPull = true)
    }

    fun retry() {
        if (state.value.isLoading) return
        // The full loading state and cleared error are shown only when nothing is on screen; with
        // a list visible, the retry reloads silently and keeps the content.
        if (state.value.messages.isEmpty()) {
            updateState { it.copy(isLoading = true, errorMessage = null) }
        }
        load(CacheCheckTrigger.Manual)
    }

    /**
     * 标记会话已读:服务端成功后,本地同步更新各缓存的已读状态;失败仅记录日志。
     */
    private suspend fun markRead(sessionId: String) {
        // Owners are captured before the suspending server call and passed with their loaders to
        // the local helpers afterwards.
        val sysOwner = loader.currentOwner()
        val sessionsOwner = sessionsLoader.currentOwner()
        val platformOwner = platformNoticeLoader?.currentOwner()
        // On failure no cache is changed, so notices stay unread locally until a later load marks
        // them again.
        when (val result = markReadUseCase.markSession(sessionId)) {
            is Either.Right -> {
                markAllReadLocally(loader, sysOwner)
                markSessionReadLocally(sessionsLoader, sessionsOwner, sessionId)
                platformNoticeLoader?.let { markPlatformNoticesReadLocally(it, platformOwner) }
            }
            is Either.Left ->
                logger.w { "markSession('$sessionId') failed: ${result.value.message}" }
        }
    }

    private fun load(trigger: CacheCheckTrigger, fromPull: Boolean = false) {
        // sessionId 恒为 "system"(本屏只看系统消息)。
        val sessionId = "system".also {
            logger.d { "load() called, sessionId='$it' trigger=$trigger" }
        }
        // The counter is raised before launching, so overlapping loads keep isRefreshing until the
        // last one ends: a pull makes it 1, a foreground load 2, the foreground finish 1 (still
        // refreshing), the pull finish 0 (cleared).
        inFlightLoads.update { it + 1 }
        backgroundScope.launch {
            try {
                val event = try {
                    // 拉取会话消息,只保留系统类型的通知。
                    loader.refresh(
                        trigger = trigger,
                        fetch = {
                            val raw = getMessagesUseCase(sessionId)
                            when (raw) {
                                is Either.Right -> {
                                    // The cast follows the payload check, so each kept element has
                                    // a System payload; for example 5 raw messages with 3 system
                                    // ones give typed=3.
                                    val typed = raw.value.messages
                                        .filter { it.payload is NoticePayload.System }
                                        .map { it as Notice<NoticePayload.System> }
                                    // The result object is built for the log line; only its
                                    // message list is returned, so the context and page totals are
                                    // not cached.
                                    MessageListResult(raw.value.context, typed, raw.value.totalCount, raw.value.totalPages).also { result ->
                                        logger.d {
                                            // The per-type count is computed inside the logger
                                            // lambda.
                                            val typeBreakdown = raw.value.messages
                                                .groupBy { it.payload::class.simpleName }
                                                .mapValues { it.value.size }
                                            "load() succeeded for sessionId='$sessionId' " +
                                                "raw=${raw.value.messages.size} typed=${result.messages.size} " +
                                                "types=$typeBreakdown"
                                        }
                                    }.messages.right()
                                }
                                is Either.Left -> raw
                            }
                        },
                    )
                } catch (cancellation: CancellationException) {
                    // Rethrowing keeps coroutine cancellation working; otherwise the Throwable
                    // catch below would turn a cancelled load into a Failed event and touch state.
                    throw cancellation
                } catch (throwable: Throwable) {
                    logger.w { "load() threw for sessionId='$sessionId': $throwable" }
                    // Whatever the cache currently holds is attached, so the failure can be
                    // handled alongside cached content.
                    CacheFirstEvent.Failed(
                        error = NotificationError.NetworkFailed(throwable.toString()),
                        cached = loader.peek(),
                    )
                }

                onLoadEvent(event, sessionId, fromPull)
            } finally {
                // The finally block lowers the counter whether the load succeeded, failed or was
                // cancelled.
                val remaining = inFlightLoads.updateAndGet { it - 1 }
                if (remaining == 0) {
                    updateState { if (it.isRefreshing) it.copy(isRefreshing = false) else it }
                }
            }
        }
    }

    private suspend fun onLoadEvent(
        event: CacheFirstEvent<List<Notice<NoticePayload.System>>>,
        sessionId: String,
        fromPull: Boolean,
    ) {
        when (event) {
            is CacheFirstEvent.Updated -> {
                updateState { it.copy(isLoading = false, errorMessage = null, messages = event.value) }
                markRead(sessionId)
            }
            CacheFirstEvent.Unchanged -> {
                val list = loader.peek()
                updateState {
                    // The cached list replaces the shown one only when it is non-empty and
                    // different, so a null or empty cache never blanks a visible list.
                    val newMessages = if (!list.isNullOrEmpty() && list != it.messages) list else it.messages
                    it.copy(isLoading = false, errorMessage = null, messages = newMessages)
                }
                markRead(sessionId)
            }
            is CacheFirstEvent.Failed -> {
                // Errors of other types are wrapped as NetworkFailed using their text, so the
                // message and friendly-text helpers always get a NotificationError.
                val error = event.error as? NotificationError
                    ?: NotificationError.NetworkFailed(event.error.toString())
                logger.w { "load() failed for sessionId='$sessionId': ${error.message}" }
                if (fromPull) {
                    // With no monitor registered or no value, the network is treated as online for
                    // the toast text.
                    val networkOnline = getKoin()
                        .getOrNull<DownloadNetworkMonitor>()
                        ?.isOnline
                        ?.value
                        ?: true
                    GlobalToaster.failed(staleBarRefreshFailureTip(error, networkOnline))
                    // A failed pull keeps the current messages and error text untouched.
                    updateState { it.copy(isLoading = false) }
                } else {
                    // 有内容时只结束加载;列表为空时展示错误文案。
                    updateState {
                        if (it.messages.isNotEmpty()) {
                            it.copy(isLoading = false)
                        } else {
                            it.copy(isLoading = false, errorMessage = offlineAwareErrorText(error.toFriendlyMessage()))
                        }
                    }
                }
            }
            else -> {
                // For any other event, loading ends only if still shown, with the cached list or
                // an empty one.
                val list = loader.peek()
                updateState { if (it.isLoading) it.copy(isLoading = false, messages = list.orEmpty()) else it }
            }
        }
    }
}
