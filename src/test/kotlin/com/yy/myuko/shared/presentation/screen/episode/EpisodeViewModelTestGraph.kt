/*
 * Provides the shared fixture for episode view-model tests. Before each test it starts Koin with a
 * module of fake repositories and real use cases. The view model obtains its dependencies from
 * that global context, and each test shapes a fake's answers through the protected vars. Most
 * fakes are dynamic proxies that answer by method name, and any call a fake does not expect
 * throws, so an unplanned call fails the test. Tear-down cancels and joins every view model made
 * through the `EpisodeViewModel()` helper, then stops Koin and resets `Main`, in that order. The
 * helpers at the end drive one playback path: load, wait for a final selection, start, then pick
 * or finish an episode.
 */
package com.yy.myuko.shared.presentation.screen.episode

import com.yy.myuko.shared.domain.category.repository.CategoryRepository
import com.yy.myuko.shared.domain.category.usecase.GetFilmFilterUseCase
import com.yy.myuko.shared.domain.video.usecase.ResolveVideoStyleTagsUseCase
import arrow.core.Either
import arrow.core.left
import arrow.core.right
import com.yy.myuko.business.base.error.DomainError
import com.yy.myuko.shared.domain.home.repository.HomeRepository
import com.yy.myuko.shared.domain.home.usecase.GetRecommendationsUseCase
import com.yy.myuko.shared.domain.playback.usecase.RememberPlayerSelectionUseCase
import com.yy.myuko.shared.domain.playback.SkipConfigurationRepository
import com.yy.myuko.shared.domain.playback.model.SkipConfiguration
import com.yy.myuko.shared.domain.playback.usecase.ClearSkipConfigurationUseCase
import com.yy.myuko.shared.domain.playback.usecase.GetSkipConfigurationUseCase
import com.yy.myuko.shared.domain.playback.usecase.SaveSkipConfigurationUseCase
import com.yy.myuko.shared.domain.video.usecase.RefreshVideoDetailScoreUseCase
import com.yy.myuko.shared.domain.engagement.EngagementCountRepository
import com.yy.myuko.shared.domain.engagement.model.EngagementCount
import com.yy.myuko.shared.domain.engagement.usecase.GetVideoDetailEngagementUseCase
import com.yy.myuko.shared.domain.review.model.ReviewSummary
import com.yy.myuko.shared.domain.review.model.VideoReviewOverview
import com.yy.myuko.shared.domain.review.repository.ReviewRepository
import com.yy.myuko.shared.domain.video.model.VideoSeason
import com.yy.myuko.core.system.network.NetworkReachability
import com.yy.myuko.feature.videoplayer.orchestrator.EpisodeTag
import com.yy.myuko.feature.videoplayer.player.Playable
import com.yy.myuko.feature.videoplayer.player.PlayerLoadFailure
import com.yy.myuko.feature.videoplayer.player.PlayerLoadFailureAware
import com.yy.myuko.feature.videoplayer.prefetch.Prefetcher
import com.yy.myuko.shared.domain.ad.AdLocalThrottle
import com.yy.myuko.shared.domain.ad.AdRepository
import com.yy.myuko.shared.domain.ad.AdRewardBus
import com.yy.myuko.shared.domain.ad.AdSdkReadyGate
import com.yy.myuko.shared.domain.ad.AdvertisingState
import com.yy.myuko.shared.domain.ad.usecase.AdPreloadCoordinator
import com.yy.myuko.shared.domain.ad.usecase.AdSessionUseCase
import com.yy.myuko.shared.domain.ad.usecase.ReportAdSdkEventUseCase
import com.yy.myuko.shared.domain.auth.AuthRepository
import com.yy.myuko.shared.domain.cast.CastDeviceController
import com.yy.myuko.shared.domain.cast.CastEntitlementRepository
import com.yy.myuko.shared.domain.cast.CastPlaybackSession
import com.yy.myuko.shared.domain.login.LoginOverlay
import com.yy.myuko.shared.domain.membership.MembershipEntitlementChangeBus
import com.yy.myuko.shared.domain.membership.usecase.ObserveMembershipEntitlementChangesUseCase
import com.yy.myuko.shared.presentation.ad.AdHostOrientationLock
import com.yy.myuko.shared.presentation.ad.RewardedAdOverlay
import com.yy.myuko.shared.presentation.ad.StuckAdOverlayGuard
import com.yy.myuko.shared.domain.auth.model.LoginState
import com.yy.myuko.shared.domain.auth.usecase.ObserveLoginStateUseCase
import com.yy.myuko.shared.domain.cache.DownloadIdentityGuard
import com.yy.myuko.shared.domain.danmaku.DanmakuRepository
import com.yy.myuko.shared.domain.report.BlockedAuthorStore
import com.yy.myuko.shared.domain.report.InMemoryBlockedAuthorStore
import com.yy.myuko.shared.domain.danmaku.model.Danmaku
import com.yy.myuko.shared.domain.danmaku.model.DanmakuConfig
import com.yy.myuko.shared.domain.danmaku.usecase.GetDanmakuConfigUseCase
import com.yy.myuko.shared.domain.danmaku.usecase.GetDanmakuListUseCase
import com.yy.myuko.shared.domain.danmaku.usecase.UpdateDanmakuBlockedWordsUseCase
import com.yy.myuko.shared.domain.cache.repository.CachedPlayRepository
import com.yy.myuko.shared.domain.cache.usecase.GetLocalCachedPlayersUseCase
import com.yy.myuko.shared.domain.cache.usecase.GetLocalEpisodeCacheUseCase
import com.yy.myuko.shared.domain.episode.model.EpisodeKey
import com.yy.myuko.shared.domain.media.repository.MediaLibraryRepository
import com.yy.myuko.shared.domain.playback.PlayCatalogRepository
import com.yy.myuko.shared.domain.playback.PlaybackResolveRepository
import com.yy.myuko.shared.domain.playback.PlayerConfigRepository
import com.yy.myuko.shared.domain.playback.PlayerSelectionRepository
import com.yy.myuko.shared.domain.playback.error.PlaybackError
import com.yy.myuko.shared.domain.playback.model.Episode
import com.yy.myuko.shared.domain.playback.model.EpisodeQuality
import com.yy.myuko.shared.domain.playback.model.ParseMode
import com.yy.myuko.shared.domain.playback.model.PlayCatalog
import com.yy.myuko.shared.domain.playback.model.Player
import com.yy.myuko.shared.domain.playback.model.ResolvedPlaySource
import com.yy.myuko.shared.domain.playback.model.ResolvedQualityOption
import com.yy.myuko.shared.domain.playback.model.SourceType
import com.yy.myuko.shared.domain.playback.model.VideoQuality
import com.yy.myuko.shared.domain.playback.model.VideoSource
import com.yy.myuko.shared.domain.playback.usecase.LoadInitialPlayerSourcesUseCase
import com.yy.myuko.shared.domain.playback.usecase.LoadPlayerSourcesUseCase
import com.yy.myuko.shared.domain.playback.usecase.PlayUrlResolveUseCase
import com.yy.myuko.shared.domain.playback.usecase.PlaybackDiagnosticSessionStore
import com.yy.myuko.shared.domain.playback.usecase.PreparedPlaySource
import com.yy.myuko.shared.domain.playback.usecase.QualitySelectionHelper
import com.yy.myuko.shared.domain.playback.usecase.ReportPlaybackProgressUseCase
import com.yy.myuko.shared.domain.playback.usecase.ResolveContinueWatchingUseCase
import com.yy.myuko.shared.domain.playback.usecase.ResolveInitialSelectionUseCase
import com.yy.myuko.shared.domain.playback.usecase.ResolvePlaySourceUseCase
import com.yy.myuko.shared.domain.playback.usecase.SwitchQualityUseCase
import com.yy.myuko.shared.domain.playhistory.PlayHistoryRepository
import com.yy.myuko.shared.domain.playhistory.model.PlayHistory
import com.yy.myuko.shared.domain.playhistory.model.SavePlayHistoryInput
import com.yy.myuko.shared.domain.video.VideoRepository
import com.yy.myuko.shared.domain.video.model.PlayerEntry
import com.yy.myuko.shared.domain.video.model.VideoDetailWithPlayers
import com.yy.myuko.shared.domain.video.usecase.LoadVideoDetailWithPlayersUseCase
import androidx.lifecycle.viewModelScope
import java.lang.reflect.Proxy
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.UnconfinedTestDispatcher
import kotlinx.coroutines.test.resetMain
import kotlinx.coroutines.test.setMain
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.withTimeoutOrNull
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Before
import org.junit.Test
import org.koin.core.context.startKoin
import org.koin.core.context.stopKoin
import org.koin.dsl.module
import org.koin.dsl.onClose
import org.openani.mediamp.MediampPlayer
import org.openani.mediamp.PlaybackState as MediampPlaybackState
import org.openani.mediamp.features.PlayerFeatures
import org.openani.mediamp.features.playerFeaturesOf
import org.openani.mediamp.metadata.MediaProperties
import org.openani.mediamp.source.MediaData
import org.openani.mediamp.source.UriMediaData

/** The episode view model on fakes of its repositories: a two-episode video on one line whose source is ready at once, played by recording players. */
@OptIn(ExperimentalCoroutinesApi::class)
abstract class EpisodeViewModelTestGraph {
    /**
     * A fake of interface `T` that answers every call from the method name alone and ignores the
     * arguments.
     */
    protected inline fun <reified T : Any> answering(crossinline answer: (String) -> Any?): T =
        answeringArgs<T> { name, _ -> answer(name) }

    /**
     * Builds a JDK dynamic proxy for interface `T`. It answers `hashCode`, `equals` and `toString`
     * itself by identity and class name, so proxies can sit in maps and be compared. Every other
     * call goes to `answer` with the method name and only its first argument. A suspend method
     * gets `answer`'s value as its immediate result, because the proxy never suspends.
     */
    protected inline fun <reified T : Any> answeringArgs(crossinline answer: (String, Any?) -> Any?): T =
        Proxy.newProxyInstance(T::class.java.classLoader, arrayOf(T::class.java)) { proxy, method, args ->
            when (method.name) {
                "hashCode" -> System.identityHashCode(proxy)
                "equals" -> proxy === args?.get(0)
                "toString" -> T::class.java.simpleName
                else -> answer(method.name, args?.firstOrNull())
            }
        } as T

    /**
     * The same loopback URL serves both as each episode's catalog URL and as the ready source's
     * playable.
     */
    protected val url = "http://127.0.0.1/media/v1/1.wav"
    protected val playable = Playable.Remote(url, emptyMap())
    /** Whether the source is a trial clip. */
    protected var trial = false
    /** What preparing the source answers in place of the ready source (e.g. a member-only refusal); null: the source. */
    protected var refusal: PlaybackError? = null
    /** The app's membership changes (an exchange, a redeemed card). */
    protected val membershipChanges = MembershipEntitlementChangeBus()
    /** Further qualities the source offers after its 720p one. */
    protected var moreQualities: List<ResolvedQualityOption> = emptyList()
    /**
     * A getter, so each prepare reads the current `trial` and `moreQualities`. Index 0 always
     * selects the 720p option. For example, with two extra qualities there are three options and
     * 720p stays selected.
     */
    private val source get() = ResolvedPlaySource(
        qualityOptions = listOf(ResolvedQualityOption(quality = VideoQuality("720p"), playUrl = url, isTrial = trial)) + moreQualities,
        selectedQualityIndex = 0,
        currentPlayable = playable,
    )
    private val line = Player(id = 1, playerName = "线路一", playerCode = "line1", sortOrder = 0, parseMode = ParseMode.Direct, parseScript = "")
    /**
     * One 720p quality per episode, with source id and number both equal to `num`. For example,
     * `episode(2)` gives id 2 and the name "第2集", which is what `SelectEpisode("第2集", 2)` later
     * names.
     */
    private fun episode(num: Int) = Episode(
        episodeNum = num,
        episodeName = "第${num}集",
        qualities = listOf(
            EpisodeQuality(VideoQuality("720p"), VideoSource(num.toLong(), "v1", "line1", SourceType.Other, VideoQuality("720p"), num, "第${num}集", url)),
        ),
    )
    /** Whether the video has a second line, "line2", with the same episodes. */
    protected var secondLine = false
    /** The video's seasons (the series it belongs to); none unless a test gives them. */
    protected var seasons: List<VideoSeason> = emptyList()
    private val line2 = Player(id = 2, playerName = "线路二", playerCode = "line2", sortOrder = 1, parseMode = ParseMode.Direct, parseScript = "")
    /**
     * Recomputed on each read, so `secondLine` and `seasons` set by a test after construction
     * still apply. The line "line2" is listed only while `secondLine` is true.
     */
    private val detail get() = VideoDetailWithPlayers(
        id = "v1", title = "片名", subTitle = "", coverUrl = "", posterUrl = "", description = "", tags = emptyList(),
        score = 0.0, totalEpisodes = 2, isHot = false, isRecommend = false, isExclusive = false,
        players = listOf(PlayerEntry(code = "line1", name = "线路一")) + listOfNotNull(PlayerEntry(code = "line2", name = "线路二").takeIf { secondLine }),
        seasons = seasons,
    )

    /**
     * Answers a history read with `lastWatched`, appends each saved input to `savedHistory`, and
     * fails on any other call. The save casts the first argument, which is the only one the proxy
     * passes on.
     */
    private val history: PlayHistoryRepository = answeringArgs { name, args ->
        when (name) {
            "getHistoryByVideo" -> lastWatched.right()
            "peekCachedCloudHistory" -> null
            "savePlayHistory" -> Unit.right().also { savedHistory += (args as SavePlayHistoryInput) }
            else -> error("not used: $name")
        }
    }
    protected val savedHistory = mutableListOf<SavePlayHistoryInput>()
    /** The video's history record; none unless a test gives one. */
    protected var lastWatched: PlayHistory? = null
    /**
     * Each login-state call gets a new flow that holds `LoggedOut`, so every consumer sees a
     * guest.
     */
    private val loggedOut: AuthRepository = answering { name ->
        when (name) {
            "getLoginState", "getLoginStateFlow", "loginState" -> MutableStateFlow<LoginState>(LoginState.LoggedOut)
            else -> error("not used: $name")
        }
    }
    /**
     * No prefetched detail is offered, so the detail always comes from
     * `getVideoDetailWithPlayers`.
     */
    private val videos: VideoRepository = answering { name ->
        when (name) {
            "awaitPrefetchedVideoDetail" -> null
            "getVideoDetailWithPlayers" -> detail.right()
            else -> error("not used: $name")
        }
    }
    private val catalogs: PlayCatalogRepository = object : PlayCatalogRepository {
        // A set `catalogFailure` wins over the catalog. Otherwise the code "line2" maps to the
        // second line and any other code to the first, and both give the same two episodes.
        override suspend fun getPlayerSources(videoId: String, playerCode: String) = catalogFailure?.left() ?:
            ((if (playerCode == line2.playerCode) line2 else line) to listOf(episode(1), episode(2))).right()
        // Catalog prefetches are not expected, and any call to them throws.
        override fun prefetchPlayerSources(videoId: String, playerCode: String) = error("not used: prefetchPlayerSources")
        override fun prefetchPlayerSources(videoId: String, playerCode: String, onLanded: () -> Unit) = error("not used: prefetchPlayerSources")
    }
    /** What loading the line's episodes answers in place of them; null: the episodes. */
    protected var catalogFailure: PlaybackError? = null
    /** The video's like and favorite counts on the server. */
    protected var engagementCounts = EngagementCount("v1", likeCount = 0, favoriteCount = 0)
    /** The video's review summary on the server. */
    protected var reviewSummary = ReviewSummary()
    /**
     * No line code is remembered, so the initial line is chosen without a saved preference. Saves
     * succeed and are dropped.
     */
    private val playerSelection: PlayerSelectionRepository = answering { name ->
        when (name) {
            "getPlayerCode" -> null.right()
            "savePlayerCode" -> Unit.right()
            else -> error("not used: $name")
        }
    }
    /** Keeps the quality preference it is given, counting the saves. */
    private val playerConfig: PlayerConfigRepository = answering { name ->
        if (name == "saveQuality") Unit.right().also { qualitySaves++ } else error("not used: $name")
    }
    @Volatile protected var qualitySaves = 0
    /**
     * The cache, the media library and the resolve repository throw on any call. Only the
     * overridden `prepare` of `Sources` supplies a source.
     */
    private val cachedPlay: CachedPlayRepository = answering { name -> error("not used: $name") }
    private val mediaLibrary: MediaLibraryRepository = answering { name -> error("not used: $name") }
    private val resolveRepository: PlaybackResolveRepository = answering { name -> error("not used: $name") }
    /** Danmaku settings at their defaults and no danmaku for any episode. */
    private val danmakuRepository: DanmakuRepository = answering { name ->
        when (name) {
            "observeConfig" -> flowOf(DanmakuConfig())
            "getDanmakuList" -> emptyList<Danmaku>().right()
            else -> error("not used: $name")
        }
    }

    /** The 片头/尾 settings saved per video, kept for the whole test (a film opened again reads them). */
    protected val skipConfigurations = mutableMapOf<String, SkipConfiguration>()
    /**
     * Backed by `skipConfigurations`. A key with no entry reads as null wrapped in `Right`, and
     * `clear` removes the entry.
     */
    private val skipRepository = object : SkipConfigurationRepository {
        override suspend fun get(key: String) = skipConfigurations[key].right()
        override suspend fun save(key: String, configuration: SkipConfiguration) = Unit.right().also { skipConfigurations[key] = configuration }
        override suspend fun clear(key: String) = Unit.right().also { skipConfigurations.remove(key) }
    }

    /** The TV a cast goes to and the cast entitlements; no test casts unless it gives its own. */
    protected open val tv: CastDeviceController = answering { name -> error("not used: $name") }
    /**
     * Open, like `tv`, so a test class can override it with a fake of its own.
     */
    protected open val castEntitlements: CastEntitlementRepository = answering { name -> error("not used: $name") }

    /** Reachability without a device behind it (no Android on this JVM); the detail load never asks it, the video has no downloads. */
    private val reachability: NetworkReachability = sun.misc.Unsafe::class.java.getDeclaredField("theUnsafe")
        .apply { isAccessible = true }
        .let { (it.get(null) as sun.misc.Unsafe).allocateInstance(NetworkReachability::class.java) as NetworkReachability }

    /** Prepares the ready source of the episode. */
    private inner class Sources : ResolvePlaySourceUseCase(
        QualitySelectionHelper(playerConfig),
        PlayUrlResolveUseCase(),
        resolveRepository,
        GetLocalEpisodeCacheUseCase(cachedPlay),
        cachedPlay,
        luaPrewarm = {},
    ) {
        // Ignores the catalog, key, quality and trial bypass. A set `refusal` is returned as the
        // error; otherwise the current `source` is returned, ready.
        override suspend fun prepare(
            catalog: PlayCatalog,
            key: EpisodeKey,
            quality: VideoQuality?,
            trialBypass: Boolean,
        ): Either<PlaybackError, PreparedPlaySource> = refusal?.left() ?: PreparedPlaySource.Ready(source).right()
    }

    /** A player that records the media it is given and plays it at once; a test sends its load failures. */
    protected open class RecordingPlayer : MediampPlayer, PlayerLoadFailureAware {
        override val impl: Any = this
        /**
         * The extra buffer of 4 lets a test emit up to four failures without suspending while a
         * collector is behind.
         */
        override val loadFailures = MutableSharedFlow<PlayerLoadFailure>(extraBufferCapacity = 4)
        /**
         * Starts `READY` and reports `PLAYING` from the first `setMediaData`, so playback never
         * waits on buffering.
         */
        override val playbackState = MutableStateFlow(MediampPlaybackState.READY)
        override val mediaData = MutableStateFlow<MediaData?>(null)
        override val mediaProperties = MutableStateFlow<MediaProperties?>(null)
        override val currentPositionMillis = MutableStateFlow(0L)
        override val features: PlayerFeatures = playerFeaturesOf()
        override fun getCurrentPositionMillis(): Long = currentPositionMillis.value
        override suspend fun setMediaData(data: MediaData) {
            mediaData.value = data
            playbackState.value = MediampPlaybackState.PLAYING
        }
        override fun pause() {
            playbackState.value = MediampPlaybackState.PAUSED
        }
        override fun resume() {
            playbackState.value = MediampPlaybackState.PLAYING
        }
        /**
         * Seeking only moves the position and leaves the playback state as it was.
         */
        override fun seekTo(positionMillis: Long) {
            currentPositionMillis.value = positionMillis
        }
        /**
         * Clears the media and returns to `READY`. `close` does the same.
         */
        override fun stopPlayback() {
            mediaData.value = null
            playbackState.value = MediampPlaybackState.READY
        }
        override fun close() = stopPlayback()
    }

    /** The player each pooled episode gets. */
    protected open fun newPlayer(): MediampPlayer = RecordingPlayer()

    @Before
    fun setUp() {
        // With an unconfined `Main`, work launched in `viewModelScope` starts at once on the
        // caller's thread.
        Dispatchers.setMain(UnconfinedTestDispatcher())
        // Koin's context is global. `stopKoin` in tear-down is what lets the next test call
        // `startKoin` again.
        startKoin {
            modules(
                module {
                    single<AuthRepository> { loggedOut }
                    single { ObserveLoginStateUseCase(get()) }
                    single { ObserveMembershipEntitlementChangesUseCase(membershipChanges) }
                    // A factory, so each player injection builds a new player through
                    // `newPlayer()`.
                    factory<MediampPlayer> { newPlayer() }
                    single<Prefetcher> {
                        object : Prefetcher {
                            override suspend fun prefetch(episodeTag: EpisodeTag, url: String) = Unit
                            override fun evictAll() = Unit
                        }
                    }
                    single<VideoRepository> { videos }
                    single<BlockedAuthorStore> { InMemoryBlockedAuthorStore() }
                    single {
                        LoadVideoDetailWithPlayersUseCase(
                            videos, GetLocalCachedPlayersUseCase(cachedPlay), cachedPlay,
                            reachability, mediaLibrary, null, DownloadIdentityGuard.None,
                        )
                    }
                    single { LoadPlayerSourcesUseCase(catalogs, cachedPlay, mediaLibrary, DownloadIdentityGuard.None) }
                    // `get()` resolves the `LoadPlayerSourcesUseCase` defined just above.
                    single { LoadInitialPlayerSourcesUseCase(get(), history, playerSelection, cachedPlay) }
                    single { ResolveInitialSelectionUseCase(history) }
                    // Bound under the base type, so the view model receives `Sources` wherever it
                    // asks for `ResolvePlaySourceUseCase`.
                    single<ResolvePlaySourceUseCase> { Sources() }
                    single { SwitchQualityUseCase(playerConfig) }
                    single { ReportPlaybackProgressUseCase(history, playerSelection) }
                    single { ResolveContinueWatchingUseCase(history, loggedOut) }
                    single { PlaybackDiagnosticSessionStore() }
                    single { RememberPlayerSelectionUseCase(playerSelection) }
                    single { GetSkipConfigurationUseCase(skipRepository) }
                    single { SaveSkipConfigurationUseCase(skipRepository) }
                    single { ClearSkipConfigurationUseCase(skipRepository) }
                    single { GetDanmakuConfigUseCase(danmakuRepository) }
                    single { GetDanmakuListUseCase(danmakuRepository) }
                    single { UpdateDanmakuBlockedWordsUseCase() }
                    // Every review call answers with an overview built from the current
                    // `reviewSummary`.
                    single { RefreshVideoDetailScoreUseCase(videos, answering<ReviewRepository> { VideoReviewOverview(reviewSummary).right() }) }
                    // A guest reads the counts alone.
                    single {
                        // The engagement repository answers every call with the current
                        // `engagementCounts`. The two other repository proxies throw if called.
                        GetVideoDetailEngagementUseCase(
                            answering<EngagementCountRepository> { listOf(engagementCounts).right() },
                            answering { name -> error("not used: $name") }, answering { name -> error("not used: $name") }, loggedOut, null,
                        )
                    }
                    // The film here has no tags, so its style tags are resolved without asking for the channel's filters.
                    single {
                        // A proxy that throws on every call.
                        val noCategories = java.lang.reflect.Proxy.newProxyInstance(javaClass.classLoader, arrayOf(CategoryRepository::class.java)) { _, _, _ -> error("no filters here") }
                        ResolveVideoStyleTagsUseCase(GetFilmFilterUseCase(noCategories as CategoryRepository))
                    }
                    // `onClose` closes the session when Koin is stopped at tear-down.
                    single {
                        CastPlaybackSession(
                            controller = tv, playResolver = answering { name -> error("not used: $name") },
                            eventReporter = answering { null }, entitlementRepo = castEntitlements,
                            authRepository = loggedOut, deviceId = null, castDiagSwitch = null,
                        )
                    } onClose { it?.close() }
                    // No similar titles load; the page shows their failure.
                    single {
                        GetRecommendationsUseCase(
                            answering<HomeRepository> { name ->
                                if (name == "getRecommendations") DomainError.Network.DNS().left() else error("not used: $name")
                            },
                        )
                    }
                    // The detail's interstitial is queued on the overlay; with no page to show it, it never ends, as when no ad fills in time.
                    single {
                        // The ad repository and every ad collaborator but the login overlay and
                        // the throttle throw if called. Only the overlay's queue is exercised.
                        val adRepository: AdRepository = answering { name -> error("not used: $name") }
                        val advertising = AdvertisingState()
                        RewardedAdOverlay(
                            sessionUseCase = AdSessionUseCase(
                                adRepository, advertising, AdRewardBus(adRepository),
                                AdSdkReadyGate(advertising, answering { name -> error("not used: $name") }),
                                loggedOut, answering { name -> error("not used: $name") }, LoginOverlay(),
                                AdPreloadCoordinator(answering { name -> error("not used: $name") }, { null }), AdLocalThrottle(),
                            ),
                            adClient = answering { name -> error("not used: $name") },
                            reportEventUseCase = ReportAdSdkEventUseCase(adRepository, answering { name -> error("not used: $name") }),
                            stuckWatchdogReporter = answering { null },
                            stuckAdOverlayGuard = StuckAdOverlayGuard.noop,
                            hostOrientationLock = AdHostOrientationLock.noop,
                        )
                    }
                },
            )
        }
    }

    /**
     * Every view model made through `EpisodeViewModel()`, kept so that tear-down can cancel them.
     */
    private val viewModels = mutableListOf<com.yy.myuko.shared.presentation.screen.episode.EpisodeViewModel>()

    /** The page's view model, cleared at tear-down as its screen would: its waits (a 30 s interstitial) end with the test. */
    protected fun EpisodeViewModel() = com.yy.myuko.shared.presentation.screen.episode.EpisodeViewModel().also(viewModels::add)

    @After
    fun tearDown() {
        // Cancelling each `viewModelScope` ends its pending waits, such as the interstitial.
        viewModels.forEach { it.viewModelScope.cancel() }
        // The cancelled work ends on the test's Main before that is unset: ending later, it failed the next test.
        runBlocking { withTimeoutOrNull(5_000L) { viewModels.forEach { it.viewModelScope.coroutineContext[Job]!!.join() } } }
        // Koin is stopped only after the joins, and `Main` is reset last.
        stopKoin()
        Dispatchers.resetMain()
    }

    /** Plays episode 1, hides the page by [hide], then picks episode 2: its player, once held paused. */
    protected suspend fun secondEpisodeHeldAfter(vm: EpisodeViewModel, hide: EpisodeAction): MediampPlayer {
        // Episode 1 reaches `Playing` before the page is hidden.
        playFirstEpisode(vm)
        vm.onAction(hide)
        vm.onAction(EpisodeAction.SelectEpisode("第2集", 2))
        // Waits up to 10 s for the session tagged as episode 2; past that, the test fails with a
        // timeout instead of hanging.
        val player = withTimeout(10_000L) { vm._activePlayerSession.first { it.episodeTag == EpisodeViewModel.episodeTag("第2集", 2) } }.player
        // The player counts as held only once it reports `PAUSED`.
        withTimeout(10_000L) { player.playbackState.first { it == MediampPlaybackState.PAUSED } }
        return player
    }

    /**
     * Loads "v1", starts playback and returns the first `Playing` state.
     */
    protected suspend fun playFirstEpisode(vm: EpisodeViewModel): PlaybackState.Playing {
        vm.onAction(EpisodeAction.Load("v1"))
        // `StartPlayback` is sent only after the catalog has loaded and the idle selection is
        // final, not provisional.
        withTimeout(10_000L) {
            vm.state.first { state ->
                val active = state as? EpisodeState.Active
                val idle = active?.playback as? PlaybackState.Idle
                active?.playCatalog is PlayCatalogState.Success && idle?.selection != null && !idle.provisionalSelection
            }
        }
        vm.onAction(EpisodeAction.StartPlayback)
        return withTimeout(10_000L) {
            vm.state.first { (it as? EpisodeState.Active)?.playback is PlaybackState.Playing }
        }.playback as PlaybackState.Playing
    }

    /** Ends the active player's stream at [positionMs] of a [durationMs] episode. */
    protected fun finishAt(vm: EpisodeViewModel, positionMs: Long, durationMs: Long) {
        // The cast holds only when `newPlayer()` gives a `RecordingPlayer` or a subclass of it.
        val player = vm.activePlayer.value as RecordingPlayer
        // The duration and position are set before the state becomes `FINISHED`, so anything
        // reacting to the end already reads them. For example, `finishAt(vm, 90_000, 90_000)` ends
        // exactly at the episode's end.
        player.mediaProperties.value = MediaProperties(durationMillis = durationMs)
        player.currentPositionMillis.value = positionMs
        player.playbackState.value = MediampPlaybackState.FINISHED
    }
}
