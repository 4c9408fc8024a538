package com.yy.myuko.shared.presentation.screen.episode.review

import com.freeletics.flowredux2.FlowReduxBuilder
import com.freeletics.flowredux2.FlowReduxStateMachineFactory
import com.yy.myuko.core.ui.foundation.viewmodel.StateMachineMviViewModel
import com.yy.myuko.shared.data.review.local.DetailReviewOverviewSnapshots
import com.yy.myuko.shared.data.video.local.DetailFirstFrameSnapshots
import com.yy.myuko.shared.domain.auth.AuthRepository
import com.yy.myuko.shared.domain.auth.model.LoginState
import com.yy.myuko.shared.domain.login.LoginEvent
import com.yy.myuko.shared.domain.login.LoginOverlay
import com.yy.myuko.shared.domain.profile.ProfileRepository
import com.yy.myuko.shared.domain.report.BlockedAuthorStore
import com.yy.myuko.shared.domain.review.ReviewWatchGateConfig
import com.yy.myuko.shared.domain.review.ReviewWatchGateConfigRepository
import com.yy.myuko.shared.domain.review.ReviewWatchProgressStore
import com.yy.myuko.shared.domain.review.usecase.DeleteVideoReviewUseCase
import com.yy.myuko.shared.domain.review.usecase.GetReviewRewardHintUseCase
import com.yy.myuko.shared.domain.review.usecase.GetVideoReviewOverviewUseCase
import com.yy.myuko.shared.domain.review.usecase.GetVideoReviewsUseCase
import com.yy.myuko.shared.domain.review.usecase.LikeVideoReviewUseCase
import com.yy.myuko.shared.domain.review.usecase.ReportVideoReviewUseCase
import com.yy.myuko.shared.domain.review.usecase.SubmitVideoReviewUseCase
import com.yy.myuko.shared.presentation.report.AccountSessionTracker

import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOf

import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

/**
 * Dependencies are resolved through Koin on first access. All review logic is wired into
 * ReviewStateMachineSpec at construction, and this class only exposes that spec's initialize and
 * spec.
 */
class ReviewViewModel : StateMachineMviViewModel<ReviewState, ReviewAction, ReviewEffect>(),
    KoinComponent {

    private val authRepository: AuthRepository by inject()
    private val profileRepository: ProfileRepository by inject()
    private val loginOverlay: LoginOverlay by inject()
    private val videoReviewOverviewUseCase: GetVideoReviewOverviewUseCase by inject()
    private val videoReviewsUseCase: GetVideoReviewsUseCase by inject()
    private val submitVideoReviewUseCase: SubmitVideoReviewUseCase by inject()
    private val deleteVideoReviewUseCase: DeleteVideoReviewUseCase by inject()
    private val likeVideoReviewUseCase: LikeVideoReviewUseCase by inject()
    private val reportVideoReviewUseCase: ReportVideoReviewUseCase by inject()
    private val blockedAuthorStore: BlockedAuthorStore by inject()

    // Optional dependencies: resolved from the root scope and null when not registered.
    private val watchGateConfigRepository: ReviewWatchGateConfigRepository? by lazy {
        // Reading the optional dependency lazily keeps the root-scope lookup out of construction
        // unless something touches it there.
        getKoin().scopeRegistry.rootScope.getOrNull()
    }
    private val watchProgressStore: ReviewWatchProgressStore? by lazy {
        getKoin().scopeRegistry.rootScope.getOrNull()
    }
    private val reviewRewardHintUseCase: GetReviewRewardHintUseCase? by lazy {
        getKoin().scopeRegistry.rootScope.getOrNull()
    }
    /**
     * Must stay declared above machine, because Kotlin runs property initializers in order and
     * machine reads this field. It is seeded with the login state current at construction.
     */
    private val accountSessionTracker = AccountSessionTracker(
        currentLogin = authRepository.loginState.value,
    )
    /**
     * The login lambdas read authRepository.loginState.value on each call, so they see later
     * logins instead of the state at construction. Passing watchProgressStore here runs its
     * root-scope lookup during construction, while the other two optional lookups wait until their
     * lambdas first run. With no gate config repository registered, the gate flow emits
     * ReviewWatchGateConfig.default once and completes.
     */
    private val machine = ReviewStateMachineSpec(
        loginStateFlow = { authRepository.loginState },
        isLoggedIn = { authRepository.loginState.value is LoginState.LoggedIn },
        currentLogin = { authRepository.loginState.value },
        showLoginForReview = {
            loginOverlay.show(LoginEvent.Generic(message = "登录后即可评分和发布影评"))
        },
        videoReviewOverviewUseCase = videoReviewOverviewUseCase,
        videoReviewsUseCase = videoReviewsUseCase,
        submitVideoReviewUseCase = submitVideoReviewUseCase,
        deleteVideoReviewUseCase = deleteVideoReviewUseCase,
        likeVideoReviewUseCase = likeVideoReviewUseCase,
        reportVideoReviewUseCase = reportVideoReviewUseCase,
        emitEffect = ::emitEffect,
        dispatchAction = { action -> dispatchAction(action) },
        blockedAuthorStore = blockedAuthorStore,
        accountSessionTracker = accountSessionTracker,
        ownAvatarResolver = { accountId ->
            // A cached profile only counts when its id matches the requested account (blank ids always match).
            profileRepository.cachedProfileOf(accountId)
                ?.takeIf { profile ->
                    accountId.isBlank() || profile.id.isBlank() || profile.id == accountId
                }
                ?.name
                .orEmpty()
        },
        watchGateConfigFlow = {
            watchGateConfigRepository?.let { repo ->
                flow { repo.config.collect { emit(it) } }
            } ?: flowOf(ReviewWatchGateConfig.default)
        },
        watchProgressSnapshot = watchProgressStore,
        reviewRewardHint = { reviewRewardHintUseCase?.invoke() },
        allowAutoReplyPrefillReset = true,
        overviewSnapshotRepository = DetailFirstFrameSnapshots.fromKoinOrNull()
            ?.let(::DetailReviewOverviewSnapshots),
    )

    /**
     * Both hooks come from machine, which is initialized above; moving these above machine would
     * dereference it while it is still null.
     */
    override val initialize: (FlowReduxStateMachineFactory<ReviewState, ReviewAction>.() -> Unit)? =
        machine.initialize
    override val spec: (FlowReduxBuilder<ReviewState, ReviewAction>.() -> Unit) =
        machine.spec
}
