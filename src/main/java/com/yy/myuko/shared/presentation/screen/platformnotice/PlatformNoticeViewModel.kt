/*
 * Drives the platform notice screen from a cache-first loader. The initial state is built
 * synchronously from any cached list, then construction starts a page-enter check in the
 * background. Each result either merges fetched notices into the list by id and copies them into
 * PlatformNoticeStore, keeps existing content on failure, or only ends loading. retry and
 * onAppForeground run the same check with their own triggers, and read ids are reloaded from
 * NoticeReadSettings on updates and on refreshRead.
 */
package com.yy.myuko.shared.presentation.screen.platformnotice

import com.yy.myuko.core.ui.foundation.viewmodel.AbsMvvmViewModel
import com.yy.myuko.shared.data.cache.CacheCheckTrigger
import com.yy.myuko.shared.data.cache.CacheFirstEvent
import com.yy.myuko.shared.data.cache.CacheFirstLoader
import com.yy.myuko.shared.data.cache.mergeById
import com.yy.myuko.shared.data.notice.local.NoticeReadSettings
import com.yy.myuko.shared.domain.notice.model.Notice
import com.yy.myuko.shared.domain.notice.usecase.NoticeListUseCase
import com.yy.myuko.shared.presentation.widget.offlineAwareErrorText
import kotlinx.coroutines.launch
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

class PlatformNoticeViewModel(
    private val loader: CacheFirstLoader<List<Notice>>,
) : AbsMvvmViewModel<PlatformNoticeUiState, Any>(),
    KoinComponent {

    private val noticeListUseCase: NoticeListUseCase by inject()
    private val noticeReadSettings: NoticeReadSettings by inject()

    /**
     * Runs before init, so a cached list is already on screen with loading off when the first
     * check starts. Without a cache the default state shows loading.
     */
    override val initialState: PlatformNoticeUiState = run {
        val cached = loader.peek()
        if (cached != null) {
            PlatformNoticeStore.put(cached)
            PlatformNoticeUiState(
                notices = cached,
                localReadIds = noticeReadSettings.getAllReadIds(),
                isLoading = false,
            )
        } else {
            PlatformNoticeUiState()
        }
    }

    /**
     * The no-argument constructor shares the loader held by PlatformNoticeCache.
     */
    constructor() : this(PlatformNoticeCache.loader)

    init {
        refresh(CacheCheckTrigger.PageEnter)
    }

    /** 按触发源校验缓存：成功则合并列表，失败时保留已有内容。 */
    private fun refresh(trigger: CacheCheckTrigger) {
        backgroundScope.launch {
            when (val event = refreshNotices(loader, trigger, noticeListUseCase)) {
                is CacheFirstEvent.Updated -> {
                    // 同步写入内存 store。
                    PlatformNoticeStore.put(event.value)
                    updateState {
                        copy(
                            notices = mergeById(notices, event.value) { it.id },
                            isLoading = false,
                            errorMessage = null,
                            localReadIds = noticeReadSettings.getAllReadIds(),
                        )
                    }
                }

                is CacheFirstEvent.Failed -> {
                    logger.w { "platform notice load failed: ${event.error}" }
                    updateState {
                        // When content is already shown, a failure only ends loading, so the stale
                        // list stays and no error appears.
                        if (notices.isNotEmpty()) {
                            copy(isLoading = false)
                        } else {
                            // The error text is set only when there is nothing to show.
                            copy(isLoading = false, errorMessage = offlineAwareErrorText("${event.error}"))
                        }
                    }
                }

                else -> {
                    // Any other event matters only during the first load. It takes whatever the
                    // loader holds now, or keeps the current notices if that is null. Once loading
                    // has ended, the state is left unchanged.
                    val cached = loader.peek()
                    updateState {
                        if (isLoading) {
                            copy(isLoading = false, notices = cached ?: notices)
                        } else {
                            this
                        }
                    }
                }
            }
        }
    }

    /** 重新读取本地已读集合，列表未读细点随之更新。 */
    fun refreshRead() {
        updateState { copy(localReadIds = noticeReadSettings.getAllReadIds()) }
    }

    fun retry() {
        // Ignored while a load is in progress, so repeated taps do not start overlapping checks.
        if (state.value.isLoading) return
        // The spinner and error reset apply only to an empty list. With content on screen the
        // retry runs silently.
        if (state.value.notices.isEmpty()) {
            updateState { copy(isLoading = true, errorMessage = null) }
        }
        refresh(CacheCheckTrigger.Manual)
    }

    /** 从后台回到前台：静默校验。 */
    fun onAppForeground() {
        // Only the trigger differs from a page-enter or manual check; the loader decides whether a
        // fetch is needed.
        refresh(CacheCheckTrigger.Foreground)
    }
}

/** Checks the notice list through [loader], fetching it with [useCase] when the policy asks. */
internal suspend fun refreshNotices(
    loader: CacheFirstLoader<List<Notice>>,
    trigger: CacheCheckTrigger,
    useCase: NoticeListUseCase,
): CacheFirstEvent<List<Notice>> = loader.refresh(trigger = trigger) { useCase.execute() }
