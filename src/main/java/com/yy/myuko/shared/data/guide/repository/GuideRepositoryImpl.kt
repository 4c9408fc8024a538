/*
 * Serves guides from a single in-memory slot keyed by an identity string built from login state
 * and membership tag. getGuides derives that key, returns the cached result when it matches and is
 * younger than ttl, and otherwise runs fetch plus mapping through the coalescer under the same
 * key, then stores only successful results.
 */
package com.yy.myuko.shared.data.guide.repository

import arrow.core.Either
import arrow.core.raise.either
import com.yy.myuko.business.base.error.DomainError
import com.yy.myuko.shared.data.auth.AuthSessionManager
import com.yy.myuko.shared.data.guide.api.GuideApi
import com.yy.myuko.shared.data.guide.mapper.toDomain
import com.yy.myuko.shared.data.guide.model.GuideApiData
import com.yy.myuko.shared.data.membership.api.InFlightRequestCoalescer
import com.yy.myuko.shared.domain.auth.model.LoginState
import com.yy.myuko.shared.domain.guide.model.GuidesResult
import com.yy.myuko.shared.domain.guide.repository.GuideRepository
import com.yy.myuko.shared.domain.membership.MembershipRepository
import com.yy.myuko.shared.domain.membership.model.CurrentMembership
import kotlin.time.Duration
import kotlin.time.Duration.Companion.hours
import kotlin.time.TimeMark
import kotlin.time.TimeSource

/**
 * [GuideRepository] 的实际实现。
 *
 * 内存缓存与 [InFlightRequestCoalescer] 的 in-flight 去重共用同一把身份键（登录态+等级），身份一变旧缓存自然失效，
 * 登录/登出或等级变化后不会命中上一个身份留下的结果。
 * 身份未知时既不读缓存也不写缓存；同一身份下只缓存成功结果，失败不做负缓存（下次重试）。
 */
class GuideRepositoryImpl(
    private val fetch: suspend () -> Either<DomainError, GuideApiData>,
    private val loginState: () -> LoginState?,
    private val membership: () -> CurrentMembership? = { null },
    private val timeSource: TimeSource = TimeSource.Monotonic,
    private val ttl: Duration = SESSION_TTL,
) : GuideRepository {

    // Wires the real API and session sources; a null manager makes loginState return null, so
    // identity is null and every call goes to the network.
    constructor(
        guideApi: GuideApi,
        authSessionManager: AuthSessionManager?,
        membershipRepository: MembershipRepository?,
    ) : this(
        fetch = guideApi::fetchGuide,
        loginState = { authSessionManager?.loginState?.value },
        membership = { membershipRepository?.currentMembership?.value },
    )

    // storedAt comes from timeSource, so the entry's age is measured against ttl with that same
    // clock.
    class Entry(
        val identity: String,
        val result: GuidesResult,
        val storedAt: TimeMark,
    )

    // Holds one identity at a time; a success for a new identity replaces the previous entry.
    private var cached: Entry? = null

    private val inFlight = InFlightRequestCoalescer<Either<DomainError, GuidesResult>>()

    override suspend fun getGuides(): Either<DomainError, GuidesResult> {
        // Example: logged-in user 7, generation 2, active level 3 gives "u:7:2|active:3"; an
        // unknown login state yields null whatever the membership is.
        val identity = identityOf(loginState())?.let { "$it|${membershipTag(membership())}" }

        val hit = cached
        // An age exactly equal to ttl counts as stale.
        if (hit != null && identity != null && hit.identity == identity && hit.storedAt.elapsedNow() < ttl) {
            return Either.Right(hit.result)
        }

        val dataResult = inFlight.run(identity) {
            either {
                fetch().bind().toDomain()
            }
        }

        // identity was captured before the fetch, so the result is stored under the identity seen
        // when the call began.
        if (dataResult.isRight() && identity != null) {
            cached = Entry(identity, (dataResult as Either.Right).value, timeSource.markNow())
        }
        return dataResult
    }

    private companion object {
        /** 缓存有效期的默认值。 */
        val SESSION_TTL: Duration = 12.hours

        /** 登录态身份键；未知时返回 null 并绕过缓存/复用。 */
        fun identityOf(state: LoginState?): String? = when (state) {
            is LoginState.LoggedIn -> "u:${state.userId}:${state.sessionGeneration}"
            LoginState.LoggedOut -> "guest"
            else -> null
        }

        /**
         * 等级进入缓存身份：等级一变就不能沿用旧缓存；等级未知（null）时标记为 "-"。
         */
        fun membershipTag(membership: CurrentMembership?): String = when (membership) {
            // "-" differs from "none", so a later known level misses the entry.
            null -> "-"
            CurrentMembership.None -> "none"
            is CurrentMembership.Active -> "active:${membership.level.levelId}"
            is CurrentMembership.Expired -> "expired"
        }
    }
}
