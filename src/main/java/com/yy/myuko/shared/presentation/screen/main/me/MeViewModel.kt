package com.yy.myuko.shared.presentation.screen.main.me

import androidx.lifecycle.viewModelScope
import com.yy.myuko.core.ui.foundation.viewmodel.AbsMvvmViewModel
import com.yy.myuko.shared.data.cache.RawResponseCache
import com.yy.myuko.shared.data.cache.RawResponseCacheStore
import com.yy.myuko.shared.data.cache.defaultSnapshotDisk
import com.yy.myuko.shared.domain.auth.AuthRepository
import com.yy.myuko.shared.domain.auth.model.LoginState
import com.yy.myuko.shared.domain.auth.usecase.GetUserStatusUseCase
import com.yy.myuko.shared.domain.benefit.BenefitCenterSwitch
import com.yy.myuko.shared.domain.benefit.BenefitRepository
import com.yy.myuko.shared.domain.favorite.model.FavoriteItem
import com.yy.myuko.shared.domain.favorite.usecase.GetFavoriteListUseCase
import com.yy.myuko.shared.domain.favorite.usecase.ResolveFavoriteEntryUseCase
import com.yy.myuko.shared.domain.membership.usecase.ObserveMembershipEntitlementChangesUseCase
import com.yy.myuko.shared.domain.notification.usecase.GetUnreadCountUseCase
import com.yy.myuko.shared.domain.playhistory.model.PlayHistory
import com.yy.myuko.shared.domain.playhistory.usecase.GetMergedPlayHistoryPageUseCase
import com.yy.myuko.shared.domain.playhistory.usecase.ResolveHistoryEntryUseCase
import com.yy.myuko.shared.domain.profile.usecase.GetUserProfileUseCase
import com.yy.myuko.shared.presentation.common.CacheFirstFrameSource
import com.yy.myuko.shared.presentation.navigation.EpisodeCardPreview
import com.yy.myuko.shared.presentation.navigation.toEpisodeCardPreview
import com.yy.myuko.shared.presentation.screen.bindingemail.BindEmailOverlay
import com.yy.myuko.shared.presentation.screen.history.persistMeRecordsSnapshot
import com.yy.myuko.shared.presentation.screen.merecords.meRecordsDisplayTotal
import com.yy.myuko.shared.presentation.screen.skinstore.mineItemsEntryEnabled
import com.yy.myuko.shared.presentation.screen.skinstore.skinStoreEntryEnabled
import com.yy.myuko.shared.presentation.screen.skinstore.skinStoreEntryShownNow
import java.util.concurrent.ConcurrentHashMap
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.launch
import kotlinx.serialization.builtins.ListSerializer
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

/**
 * 「我的」页：用户资料、绑定邮箱提示、未读消息数、观看历史与收藏的预览，以及权益入口的显隐。
 *
 * 预览条数由记录网格的形状决定（[mePreviewCount]）；登录状态一变，页面状态清空并按新会话重载。
 * 预览先用本账号的磁盘快照出首屏，再用网络结果覆盖。
 */
class MeViewModel(
    shape: MeRecordsGridShape? = null,
) : AbsMvvmViewModel<MeUiState, MeSideEffect>(MeUiState()),
    KoinComponent {

    internal val getUserStatusUseCase: GetUserStatusUseCase by inject()
    internal val authRepository: AuthRepository by inject()
    internal val getFavoriteListUseCase: GetFavoriteListUseCase by inject()
    internal val bindEmailOverlay: BindEmailOverlay by inject()
    private val getMergedPlayHistoryPageUseCase: GetMergedPlayHistoryPageUseCase by inject()
    private val getUnreadCountUseCase: GetUnreadCountUseCase by inject()
    private val getUserProfileUseCase: GetUserProfileUseCase by inject()
    private val observeMembershipEntitlementChangesUseCase: ObserveMembershipEntitlementChangesUseCase by inject()
    private val resolveFavoriteEntryUseCase: ResolveFavoriteEntryUseCase by inject()
    private val resolveHistoryEntryUseCase: ResolveHistoryEntryUseCase by inject()

    /** Preview cells the records grid shows: columns × rows of the current shape. */
    @Volatile
    internal var previewCount: Int = shape?.let { mePreviewCount(it.rows, it.columns) } ?: mePreviewCount(2, 3)
        private set

    /** Bumped by every status request; an answer only counts for the request that is still the latest. */
    @Volatile
    internal var userStatusRequestGeneration: Long = 0L
        private set

    internal val userStatusFailureCooldown = FailureCooldown(USER_STATUS_FAILURE_COOLDOWN_MS)

    /** Videos unfavorited since the last network page; hidden from the cached preview until then. */
    internal val unfavoritedVideoIds: MutableSet<String> = ConcurrentHashMap.newKeySet()

    internal val favoritePreviewGate = PreviewFetchGate()
    private val historyPreviewGate = PreviewFetchGate()

    private var favoritesJob: Job? = null
    private var historyJob: Job? = null

    init {
        viewModelScope.launch {
            authRepository.loginState.collect { login -> onLoginChanged(login) }
        }
        viewModelScope.launch {
            // A membership change can change the profile's titles.
            observeMembershipEntitlementChangesUseCase().collect { loadProfile(force = true) }
        }
    }

    private fun onLoginChanged(login: LoginState) {
        val loggedIn = login is LoginState.LoggedIn
        favoritePreviewGate.reset()
        historyPreviewGate.reset()
        unfavoritedVideoIds.clear()
        userStatusFailureCooldown.reset()
        updateState { MeUiState(isLoggedIn = loggedIn, skinStoreEntryShown = skinStoreEntryShown, mineItemsEntryShown = mineItemsEntryShown) }
        seedFromSnapshot(login)
        loadAll(force = true)
    }

    /** The page came on screen: loads what is not loaded yet. */
    fun onPageEnter() {
        refreshEntries()
        loadAll(force = false)
    }

    /** Back on screen: profile, unread count, user status and previews are fetched again. */
    fun refreshOnResume() {
        refreshEntries()
        loadProfile(force = true)
        loadUnreadCount()
        loadUserStatus(force = true)
        loadRecentHistory(force = true)
        if (state.value.isLoggedIn) loadRecentFavorites(force = true)
    }

    private fun loadAll(force: Boolean) {
        loadProfile(force)
        loadUnreadCount()
        if (authRepository.loginState.value is LoginState.LoggedIn) loadUserStatus(force)
        loadRecentHistory(force)
        loadRecentFavorites(force)
    }

    private fun refreshEntries() {
        val repository = runCatching { getKoin().getOrNull<BenefitRepository>() }.getOrNull()
        val shown = runCatching { skinStoreEntryShownNow(repository) }.getOrDefault(false)
        val mine = runCatching {
            mineItemsEntryEnabled(skinStoreEntryEnabled(), BenefitCenterSwitch.opGates.value.readable, repository?.mine?.value)
        }.getOrDefault(false)
        updateState { it.copy(skinStoreEntryShown = shown, mineItemsEntryShown = mine) }
    }

    private fun loadProfile(force: Boolean) {
        if (authRepository.loginState.value !is LoginState.LoggedIn) return
        val login = authRepository.loginState.value
        viewModelScope.launch {
            getUserProfileUseCase(forceRefresh = force).fold(
                { error -> logger.w { "[me] profile failed errorType=${error::class.simpleName}" } },
                { profile ->
                    if (authRepository.loginState.value != login) return@fold
                    updateState {
                        it.copy(
                            userId = profile.id,
                            userName = profile.name,
                            userAvatar = profile.avatar,
                            userTitles = profile.titles,
                            userPhone = profile.phone,
                            userEmail = profile.email,
                            showBindEmailBtn = profile.showBindEmailBtn,
                        )
                    }
                },
            )
        }
    }

    private fun loadUnreadCount() {
        if (authRepository.loginState.value !is LoginState.LoggedIn) {
            updateState { it.copy(unreadMessageCount = 0) }
            return
        }
        viewModelScope.launch {
            getUnreadCountUseCase().onRight { count ->
                updateState { it.copy(unreadMessageCount = count.coerceIn(0L, Int.MAX_VALUE.toLong()).toInt()) }
            }
        }
    }

    /** Fetches the user status (bind-email prompt); skipped while a recent failure cools down unless [force]. */
    fun loadUserStatus(force: Boolean) {
        val login = authRepository.loginState.value
        if (login !is LoginState.LoggedIn) return
        if (!force && userStatusFailureCooldown.isCoolingDown()) return
        val generation = ++userStatusRequestGeneration
        viewModelScope.launch { loadUserStatusAndApply(this@MeViewModel, force, login, generation) }
    }

    private fun loadRecentHistory(force: Boolean) {
        val login = authRepository.loginState.value
        val owner = RawResponseCache.ownerKeyOf(login) ?: GUEST_OWNER
        val generation = historyPreviewGate.generation
        if (!force && historyPreviewGate.isFetched(owner, generation)) return
        historyJob?.cancel()
        historyJob = viewModelScope.launch {
            if (state.value.recentHistories.isEmpty()) updateState { it.copy(historyLoad = MeSectionLoad.Loading) }
            getMergedPlayHistoryPageUseCase(1, previewCount, null).fold(
                { error ->
                    logger.w { "[history-preview] load failed errorType=${error::class.simpleName}" }
                    updateState { it.copy(historyLoad = MeSectionLoad.Failed) }
                },
                { page ->
                    if (authRepository.loginState.value != login) return@fold
                    val items = page.histories.take(previewCount)
                    val total = meRecordsDisplayTotal(page.pageInfo, upstreamHasMore = !page.isCloudExhausted && !page.isLocalMode, loadedCount = page.histories.size)
                    updateState { it.copy(recentHistories = items, historyLoad = MeSectionLoad.Loaded, historyTotal = total) }
                    if (owner != GUEST_OWNER && !page.isLocalMode) saveHistorySnapshot(owner, items, total)
                    historyPreviewGate.markFetched(owner, generation)
                },
            )
        }
    }

    private fun loadRecentFavorites(force: Boolean) {
        val login = authRepository.loginState.value
        val owner = RawResponseCache.ownerKeyOf(login)
        if (owner == null) {
            updateState { it.copy(recentFavorites = emptyList(), favoritesLoad = MeSectionLoad.Idle, favoritesTotal = null) }
            return
        }
        val generation = favoritePreviewGate.generation
        if (!force && favoritePreviewGate.isFetched(owner, generation)) return
        favoritesJob?.cancel()
        favoritesJob = viewModelScope.launch {
            if (state.value.recentFavorites.isEmpty()) updateState { it.copy(favoritesLoad = MeSectionLoad.Loading) }
            val attempts = Ref.IntRef()
            // One retry after a short pause; a second failure shows the retry state.
            for (wait in FAVORITES_RETRY_DELAYS_MS) {
                if (wait > 0) delay(wait)
                if (loadRecentFavoritesAttempt(attempts, this@MeViewModel, login, generation)) return@launch
            }
            if (authRepository.loginState.value == login) updateState { it.copy(favoritesLoad = MeSectionLoad.Failed) }
        }
    }

    fun retryFavorites() = loadRecentFavorites(force = true)

    fun retryHistory() = loadRecentHistory(force = true)

    /** The records grid measured a new shape: the preview size follows it. */
    fun onRecordsGridShape(columns: Int, rows: Int) {
        val count = mePreviewCount(rows, columns)
        if (count == previewCount) return
        val grew = count > previewCount
        previewCount = count
        // A bigger grid needs more items than were fetched.
        if (grew) {
            loadRecentHistory(force = true)
            if (state.value.isLoggedIn) loadRecentFavorites(force = true)
        }
    }

    fun onFeedbackClick() {
        poseEffect(MeSideEffect.ToFeedback)
    }

    fun showBindEmailDialog() {
        bindEmailOverlay.requestManualPrompt {
            loadUserStatus(true)
            loadProfile(true)
        }
    }

    fun onHistoryClick(history: PlayHistory) {
        viewModelScope.launch {
            val resolved = runCatching { resolveHistoryEntryUseCase(history) }.getOrDefault(history)
            poseEffect(MeSideEffect.ToHistoryEpisodePlay(resolved))
        }
    }

    fun onFavoriteClick(item: FavoriteItem) {
        viewModelScope.launch {
            val preview: EpisodeCardPreview = item.toEpisodeCardPreview()
            resolveFavoriteEntryUseCase(item).fold(
                { poseEffect(MeSideEffect.ToEpisodePlay(item.targetId, item.watchEpisodeNum, item.watchPlayerCode, preview)) },
                { target -> poseEffect(MeSideEffect.ToEpisodePlay(target.videoId, target.initialEpisodeNum, target.initialPlayerCode, preview)) },
            )
        }
    }

    internal fun reportFavoritesNetworkFrame(source: CacheFirstFrameSource) {
        logger.i { "[favorite-preview] frame source=${source.tag} count=${state.value.recentFavorites.size}" }
    }

    /** Stores the favorites preview of [owner] so the next start shows it at once. */
    internal fun saveFavoritesSnapshot(owner: String?) {
        if (owner == null) return
        val items = state.value.recentFavorites
        backgroundScope.launch {
            val cache = defaultSnapshotDisk() ?: return@launch
            runCatching {
                RawResponseCacheStore(cache, FAVORITES_SNAPSHOT, ListSerializer(FavoriteSnap.serializer()))
                    .write(owner, "default", items.map(FavoriteSnap::of))
            }
        }
    }

    private fun saveHistorySnapshot(owner: String, items: List<PlayHistory>, total: Int?) {
        backgroundScope.launch {
            persistMeRecordsSnapshot(owner) {
                MeRecordsSnapshot(historyKnown = true, histories = items.map(HistorySnap::of), historyTotal = total)
            }
        }
    }

    /** First frame from the account's disk snapshots, before any network answer. */
    private fun seedFromSnapshot(login: LoginState) {
        val owner = RawResponseCache.ownerKeyOf(login) ?: return
        val cache = defaultSnapshotDisk() ?: return
        val records = runCatching { RawResponseCacheStore(cache, "meRecords", MeRecordsSnapshot.serializer()).read(owner, "default") }.getOrNull()
        val favorites = runCatching {
            RawResponseCacheStore(cache, FAVORITES_SNAPSHOT, ListSerializer(FavoriteSnap.serializer())).read(owner, "default")
        }.getOrNull()
        updateState { current ->
            current.copy(
                recentHistories = records?.takeIf { it.historyKnown }?.histories?.map { it.toDomain() } ?: current.recentHistories,
                historyTotal = records?.takeIf { it.historyKnown }?.historyTotal ?: current.historyTotal,
                recentFavorites = favorites?.map { it.toDomain() }?.filter { it.targetId !in unfavoritedVideoIds } ?: current.recentFavorites,
            )
        }
    }

    /** Whether a preview was fetched for an owner in the current generation. */
    internal class PreviewFetchGate {
        @Volatile
        var generation: Long = 0L
            private set
        private var fetched: Pair<String, Long>? = null

        @Synchronized
        fun isFetched(owner: String, generation: Long): Boolean = fetched == owner to generation

        @Synchronized
        fun markFetched(owner: String?, generation: Long) {
            if (owner != null && generation == this.generation) fetched = owner to generation
        }

        @Synchronized
        fun reset() {
            generation++
            fetched = null
        }
    }

    /** After a failure, further automatic attempts wait [cooldownMs]. */
    internal class FailureCooldown(private val cooldownMs: Long, private val now: () -> Long = System::currentTimeMillis) {
        @Volatile
        private var failedAt: Long? = null

        fun markFailed() {
            failedAt = now()
        }

        fun reset() {
            failedAt = null
        }

        fun isCoolingDown(): Boolean = failedAt?.let { now() - it < cooldownMs } == true
    }

    private companion object {
        const val GUEST_OWNER = "guest"
        const val FAVORITES_SNAPSHOT = "meFavorites"
        const val USER_STATUS_FAILURE_COOLDOWN_MS = 60_000L
        val FAVORITES_RETRY_DELAYS_MS = listOf(0L, 1_500L)
    }
}
