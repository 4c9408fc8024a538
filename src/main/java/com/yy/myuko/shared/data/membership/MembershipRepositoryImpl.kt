/*
 * Caches a membership catalog and the signed-in user's VIP status in two lazily created state
 * flows, each seeded from a persisted JSON snapshot on first access. Catalog refreshes go through
 * an in-flight coalescer keyed by user id, and a successful network fetch records owner, origin
 * and fetch time, which later decide cache hits. Status refreshes run one at a time under a mutex,
 * while owner, last-refresh time, legacy-snapshot flags and the generation counter sit behind a
 * separate lock so that logout or a user switch can void results still in flight. Clearing or
 * marking status stale also calls the welfare API's invalidateVipInfoMemo.
 */
package com.yy.myuko.shared.data.membership

import arrow.core.Either
import arrow.core.left
import arrow.core.right
import com.yy.myuko.business.base.error.DomainError
import com.yy.myuko.business.base.error.GenericError
import com.yy.myuko.shared.data.membership.api.InFlightRequestCoalescer
import com.yy.myuko.shared.data.membership.api.MembershipCatalogApi
import com.yy.myuko.shared.data.membership.local.MembershipSettings
import com.yy.myuko.shared.data.membership.local.PersistedMembershipIdentity
import com.yy.myuko.shared.data.membership.mapper.toDomain
import com.yy.myuko.shared.data.membership.model.MembershipCatalogApiData
import com.yy.myuko.shared.data.welfare.api.WelfareApi
import com.yy.myuko.shared.data.welfare.mapper.toDomain
import com.yy.myuko.shared.domain.ad.AdGateDenyMemo
import com.yy.myuko.shared.domain.membership.MembershipRepository
import com.yy.myuko.shared.domain.membership.error.MembershipError
import com.yy.myuko.shared.domain.membership.error.toMembershipError
import com.yy.myuko.shared.domain.membership.model.CurrentMembership
import com.yy.myuko.shared.domain.membership.model.MembershipCatalog
import com.yy.myuko.shared.domain.membership.model.MembershipDeriveLog
import com.yy.myuko.shared.domain.membership.model.MembershipLevel
import com.yy.myuko.shared.domain.membership.model.MembershipTierFallbackLog
import com.yy.myuko.shared.domain.membership.model.MembershipTopLevelConflictLog
import com.yy.myuko.shared.domain.membership.model.deriveCurrentMembership
import com.yy.myuko.shared.domain.welfare.model.VipCenterInfo
import com.yy.myuko.shared.domain.welfare.model.displayTiers
import kotlin.time.Clock
import kotlin.time.Duration
import kotlin.time.Duration.Companion.hours
import kotlin.time.Duration.Companion.seconds
import kotlin.time.Instant
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.datetime.LocalDateTime
import kotlinx.datetime.TimeZone
import kotlinx.datetime.toInstant
import kotlinx.serialization.json.Json
import kotlin.jvm.Volatile

/**
 * [MembershipRepository] 的实现：拉取并缓存会员目录与当前 VIP 状态，持久化快照以便冷启动回显，
 * 并按当前用户隔离会员状态缓存。
 *
 * 目录缓存仅在本会话已从网络拉取、仍在 6 小时窗口内且缓存 owner 与当前用户一致时命中；
 * 同 key 的目录请求由 [InFlightRequestCoalescer] 合并。
 * 会员状态刷新以单调递增的 `statusGeneration` 丢弃登出 / 切换用户期间返回的过期结果。
 */
class MembershipRepositoryImpl(
    private val api: MembershipCatalogApi,
    private val settings: MembershipSettings,
    private val welfareApi: WelfareApi,
    private val currentUserIdProvider: () -> String? = { null },
    private val isLoginPending: () -> Boolean = { false },
    dispatcher: CoroutineDispatcher? = null,
    private val clock: Clock = Clock.System,
) : MembershipRepository {

    // ---- 目录缓存校验状态 ----
    // 仅当本会话已成功拉取网络目录、仍在缓存窗口内且缓存 owner 与请求用户一致时才启用缓存。
    @Volatile private var catalogFetchedAt: Instant? = null
    // Only fetchCatalog sets this to true, so a catalog restored from disk at cold start is never
    // served by freshCatalogFor or reported by isCatalogServerConfirmed until one network fetch
    // succeeds in this session.
    @Volatile private var catalogFromNetwork: Boolean = false
    // A null owner equals a null current user, so a catalog fetched while signed out is reused by
    // later signed-out requests.
    @Volatile private var catalogOwner: String? = null

    // ---- 当前 VIP 状态缓存校验身份 ----
    // 复合的"检查 → 刷新/清理 → 写回"操作由 [stateLock] 保证原子性。
    private var cachedOwnerUserId: String? = null
    // A null value makes the next refreshStatus skip its TTL hit. markCurrentMembershipStale nulls
    // only this field and keeps the cached membership.
    private var lastStatusRefreshAt: Instant? = null
    // Set when an ownerless snapshot is given to a user. consumeLegacyAdoptionRefresh reads it and
    // resets it exactly once.
    private var legacyAdoptionRefreshPending: Boolean = false
    // Set when an ownerless snapshot loads while login is pending. While it stays true,
    // isServerConfirmedFor returns false, and resolveProvisionalMembership later adopts or
    // discards the snapshot.
    private var provisionalLegacySnapshot: Boolean = false

    /**
     * 每次当前用户身份重置时递增；[refreshStatus] 在挂起前捕获它，写回前校验，
     * 使登出 / 用户切换期间完成的旧请求结果被丢弃。
     */
    private var statusGeneration: Long = 0

    // The first reader, or the init preload, runs loadPersisted. loadPersistedMembership reads
    // this flow for level lookup and colours, so touching the membership flow first loads the
    // catalog as well.
    private val mutableCatalog: MutableStateFlow<MembershipCatalog?> by lazy { MutableStateFlow(loadPersisted()) }
    override val catalog: StateFlow<MembershipCatalog?> by lazy { mutableCatalog.asStateFlow() }
    // Initializing this flow also writes cachedOwnerUserId and the two legacy flags. For that
    // reason, every method that reads those fields calls ensureMembershipLoaded first.
    private val mutableCurrentMembership: MutableStateFlow<CurrentMembership?> by lazy {
        MutableStateFlow(loadPersistedMembership())
    }
    override val currentMembership: StateFlow<CurrentMembership?> by lazy { mutableCurrentMembership.asStateFlow() }

    // refreshMutex keeps whole refreshStatus calls in sequence, including their suspension on the
    // network. stateLock is a plain monitor for short, non-suspending sections and is also taken
    // from non-suspend methods.
    private val refreshMutex = Mutex()
    private val stateLock = Any()

    // 目录同 key 请求合并。
    private val catalogFlights = InFlightRequestCoalescer<Either<MembershipError, MembershipCatalog>>()

    /**
     * 提供 dispatcher 时在独立的后台作用域中预先加载持久化的目录与会员快照。
     */
    init {
        if (dispatcher != null) {
            val scope = CoroutineScope(SupervisorJob() + dispatcher)
            // Touches the catalog first and then the membership, matching their dependency. Any
            // failure during loading is swallowed.
            scope.launch { runCatching { mutableCatalog; mutableCurrentMembership } }
        }
    }

    /** 触发 currentMembership 的惰性加载。 */
    private fun ensureMembershipLoaded() {
        // Reading the property is enough to run its lazy initializer.
        mutableCurrentMembership
    }

    // On failure nothing is touched, so the previous catalog and cache stamps remain. On success
    // the catalog is published and stamped before it is persisted, and a persistence failure still
    // yields Right.
    private suspend fun fetchCatalog(owner: String?): Either<MembershipError, MembershipCatalog> =
        when (val either = api.getCatalog()) {
            is Either.Left -> Either.Left(either.value.toMembershipError())
            is Either.Right -> {
                // This local shadows the constructor's api, so the encode below writes the
                // response DTO.
                val api = either.value
                val domain = api.toDomain()
                mutableCatalog.value = domain
                catalogFromNetwork = true
                catalogOwner = owner
                catalogFetchedAt = clock.now()
                // 便携 DTO 编码落持久缓存，下次冷启动 [loadPersisted] 可回显。
                runCatching {
                    settings.saveCatalogJson(json.encodeToString(MembershipCatalogApiData.serializer(), api))
                }
                Either.Right(domain)
            }
        }

    /**
     * 返回仍在 6 小时缓存窗口内、由网络拉取且属于 [owner] 的目录；否则为 null。
     */
    private fun freshCatalogFor(owner: String?): MembershipCatalog? {
        val at = catalogFetchedAt ?: return null
        if (!catalogFromNetwork || catalogOwner != owner) return null
        val age = clock.now() - at
        // Fetched at 10:00, a call at 15:59 (age 5h59m) hits, while a call at 16:00 (age exactly
        // 6h) misses. A negative age from a clock moved backward also misses.
        if (age.isNegative() || age >= CATALOG_TTL) return null
        return mutableCatalog.value
    }

    /** 冷启动加载持久化目录（解码失败时返回 null）。 */
    private fun loadPersisted(): MembershipCatalog? {
        // A decode or mapping failure yields null and leaves the stored string in place, so there
        // is no catalog until a fetch succeeds.
        val raw = settings.readCatalogJson() ?: return null
        return runCatching {
            val api = json.decodeFromString(MembershipCatalogApiData.serializer(), raw)
            api.toDomain()
        }.getOrNull()
    }

    /**
     * 冷启动加载持久化的 VIP 身份快照，并结合当前目录派生会员状态。
     *
     * 无 owner 的旧快照：已有当前用户时归属该用户并标记待刷新；登录进行中时暂作待确认快照；
     * 其余情况下 owner 与当前用户不一致的快照会被清除。
     */
    private fun loadPersistedMembership(): CurrentMembership? {
        val raw = settings.readMembershipJson() ?: return null
        val identity = runCatching {
            json.decodeFromString(PersistedMembershipIdentity.serializer(), raw)
        }.getOrNull() ?: return null
        val currentUserId = currentUserIdProvider()
        when {
            // Branches are tried top down. The third one catches ownerless snapshots with no user
            // and no pending login, and snapshots owned by someone other than the current user,
            // including any owned snapshot while signed out.
            identity.ownerUserId == null && currentUserId != null -> {
                // 旧版本无 owner 的快照：归属当前用户并写回。
                cachedOwnerUserId = currentUserId
                legacyAdoptionRefreshPending = true
                runCatching {
                    settings.saveMembershipJson(
                        json.encodeToString(
                            PersistedMembershipIdentity.serializer(),
                            identity.copy(ownerUserId = currentUserId),
                        ),
                    )
                }
            }
            identity.ownerUserId == null && isLoginPending() -> {
                // cachedOwnerUserId stays null here. The snapshot is still derived and shown until
                // resolveProvisionalMembership settles it.
                provisionalLegacySnapshot = true
            }
            identity.ownerUserId == null || identity.ownerUserId != currentUserId -> {
                runCatching { settings.removeMembership() }
                return null
            }
            else -> cachedOwnerUserId = identity.ownerUserId
        }
        val nowInstant = clock.now()
        val expireInstant = identity.expireTimeEpochMs?.let { Instant.fromEpochMilliseconds(it) }
        // An expiry equal to now counts as expired: expiry 12:00 at now 12:00 gives isVip false. A
        // null expiry never expires by time.
        val expired = expireInstant != null && expireInstant <= nowInstant
        val isVip = identity.isVip && !expired
        // Set from inside the onTierFallback callback so that the derive log can report it.
        var usedFallback = false
        val membership = deriveCurrentMembership(
            isVip = isVip,
            levelId = identity.levelId,
            expireTime = expireInstant,
            findLevel = ::findLevel,
            tiers = identity.tiers.map { it.toDomain() },
            now = nowInstant,
            colorSource = mutableCatalog.value?.paidLevels()?.lastOrNull(),
            onTierFallback = { usedFallback = true; MembershipTierFallbackLog.report(it, source = "snapshot") },
            onTopLevelConflict = { MembershipTopLevelConflictLog.report(it, source = "snapshot") },
        )
        MembershipDeriveLog.report(
            source = "snapshot",
            result = membership,
            tierFallback = usedFallback,
            topLevelId = identity.levelId,
            catalogVersion = mutableCatalog.value?.configVersion,
        )
        return membership
    }

    // An ISO instant with an offset is tried first. Failing that, a space-separated local
    // date-time is read in the device's zone. Blank or unparseable input gives null, which is then
    // treated as having no expiry.
    private fun parseExpireTime(raw: String?): Instant? {
        if (raw.isNullOrBlank()) return null
        runCatching { Instant.parse(raw) }.getOrNull()?.let { return it }
        return runCatching {
            // 不含偏移的 "yyyy-MM-dd HH:mm:ss"：按系统默认时区解析。
            LocalDateTime.parse(raw.replace(' ', 'T')).toInstant(TimeZone.currentSystemDefault())
        }.getOrNull()
    }

    private suspend fun refreshStatus(
        force: Boolean,
        ttl: Duration,
        fetchVip: (suspend () -> VipCenterInfo?)? = null,
    ): Either<MembershipError, CurrentMembership> = refreshMutex.withLock {
        ensureMembershipLoaded()
        // 登录进行中且尚无用户 id 时，不处理待确认的旧快照。
        val currentUserId = currentUserIdProvider()
        // Resolution is skipped only when there is no user id yet and login is pending, so a
        // provisional snapshot survives until an id arrives.
        if (currentUserId != null || !isLoginPending()) resolveProvisionalMembership(currentUserId)
        val userClearedCache = synchronized(stateLock) {
            // Example: membership cached for user "a" and the current user is now "b" or null. The
            // cache is wiped and the generation is bumped. A null cached membership never triggers
            // this.
            if (mutableCurrentMembership.value != null && cachedOwnerUserId != currentUserId) {
                // 用户变化：递增 generation，使在途的旧结果被丢弃。
                statusGeneration += 1
                mutableCurrentMembership.value = null
                lastStatusRefreshAt = null
                cachedOwnerUserId = null
                true
            } else false
        }
        // Disk removal happens outside the lock, and a failure is ignored.
        if (userClearedCache) runCatching { settings.removeMembership() }

        // 挂起前捕获 generation，写回前校验。
        val generation = synchronized(stateLock) { statusGeneration }
        val now = clock.now()
        val cachedMembership = mutableCurrentMembership.value
        val lastRefresh = lastStatusRefreshAt
        val activeExpireTime = (cachedMembership as? CurrentMembership.Active)?.expireTime
        // Example: last refresh at 10:00, expiry at 10:20, now 10:25 gives true, forcing a fetch
        // even with an infinite TTL. Requiring the expiry to fall after the last refresh keeps an
        // expiry that had already passed at that refresh from triggering on every call.
        val expiredByEntitlement = activeExpireTime != null && lastRefresh != null &&
            activeExpireTime > lastRefresh && activeExpireTime <= now
        val systemClockMovedBackward = lastRefresh != null && now < lastRefresh
        // With the 30-second soft TTL, a refresh at 10:00:00 serves the cache at 10:00:29 and
        // fetches at 10:00:30. With Duration.INFINITE, only the other conditions decide.
        val clientTtlHit = !force &&
            cachedMembership != null &&
            lastRefresh != null &&
            !systemClockMovedBackward &&
            now - lastRefresh < ttl &&
            !expiredByEntitlement
        // clientTtlHit already requires cachedMembership to be non-null.
        if (clientTtlHit) return Either.Right(cachedMembership!!)

        // Only these three cases call invalidateVipInfoMemo before the fetch below.
        if (userClearedCache || expiredByEntitlement || systemClockMovedBackward) welfareApi.invalidateVipInfoMemo()
        // 目录尚未加载时先拉取一次，结果不影响状态刷新。
        if (mutableCatalog.value == null) refreshCatalog()

        // The default path passes force to welfareApi. A supplied fetchVip that returns null
        // becomes a NoConnection error.
        val fetched: Either<MembershipError, VipCenterInfo> = if (fetchVip == null) {
            when (val response = welfareApi.getVipCenterInfo(force = force)) {
                is Either.Left -> Either.Left(response.value.toMembershipError())
                is Either.Right -> Either.Right(response.value.toDomain())
            }
        } else {
            fetchVip()?.right()
                ?: MembershipError.Generic(GenericError.Network.NoConnection).left()
        }
        // An error returns at once, leaving the cached membership and lastStatusRefreshAt
        // untouched.
        val vipInfo = when (fetched) {
            is Either.Left -> return fetched
            is Either.Right -> fetched.value
        }

        val fetchedExpireAt = vipInfo.expireTime?.let { parseExpireTime(it) }
        val displayTiers = vipInfo.displayTiers()
        var fallbackApplied = false
        val fetchedMembership = deriveCurrentMembership(
            isVip = vipInfo.isVip,
            levelId = vipInfo.currentLevelId,
            expireTime = fetchedExpireAt,
            findLevel = ::findLevel,
            tiers = displayTiers,
            now = now,
            colorSource = mutableCatalog.value?.paidLevels()?.lastOrNull(),
            onTierFallback = { fallbackApplied = true; MembershipTierFallbackLog.report(it, source = "vip.info") },
            onTopLevelConflict = { MembershipTopLevelConflictLog.report(it, source = "vip.info") },
        )
        MembershipDeriveLog.report(
            source = "vip.info",
            result = fetchedMembership,
            tierFallback = fallbackApplied,
            topLevelId = vipInfo.currentLevelId,
            catalogVersion = mutableCatalog.value?.configVersion,
        )

        // Built from the raw server fields rather than the derived result, so a cold start
        // re-derives the membership and rechecks expiry against its own clock.
        val persistedIdentity = PersistedMembershipIdentity(
            isVip = vipInfo.isVip,
            levelId = vipInfo.currentLevelId,
            expireTimeEpochMs = fetchedExpireAt?.toEpochMilliseconds(),
            tiers = displayTiers.map { it.toPersisted() },
            ownerUserId = currentUserId,
        )
        synchronized(stateLock) {
            // 同一临界区内校验 generation 与请求用户，未变化才写回并落盘。
            if (statusGeneration == generation && currentUserIdProvider() == currentUserId) {
                // The comparison uses CurrentMembership equality, so AdGateDenyMemo is cleared
                // only when the visible status actually changes.
                if (mutableCurrentMembership.value != fetchedMembership) AdGateDenyMemo.clear()
                mutableCurrentMembership.value = fetchedMembership
                // Uses the time captured before the network call, so the TTL counts from the start
                // of the request.
                lastStatusRefreshAt = now
                cachedOwnerUserId = currentUserId
                runCatching {
                    settings.saveMembershipJson(
                        json.encodeToString(
                            PersistedMembershipIdentity.serializer(),
                            persistedIdentity,
                        ),
                    )
                }
            }
        }
        Either.Right(fetchedMembership)
    }

    /** 为无 owner 的持久化快照写入 owner。 */
    private fun stampLegacySnapshotOwner(userId: String) {
        runCatching {
            // This return exits the whole function, because runCatching is inline. Decode or write
            // failures are ignored, and an already owned snapshot is left as is.
            val raw = settings.readMembershipJson() ?: return
            val persisted = json.decodeFromString(PersistedMembershipIdentity.serializer(), raw)
            if (persisted.ownerUserId == null) {
                settings.saveMembershipJson(
                    json.encodeToString(PersistedMembershipIdentity.serializer(), persisted.copy(ownerUserId = userId)),
                )
            }
        }
    }

    override fun clearCurrentMembership() {
        // Loading first keeps a later lazy initialization from repopulating the fields from disk
        // after this clear. The generation bump voids any refresh in flight.
        ensureMembershipLoaded()
        synchronized(stateLock) {
            statusGeneration += 1
            mutableCurrentMembership.value = null
            lastStatusRefreshAt = null
            cachedOwnerUserId = null
            provisionalLegacySnapshot = false
            legacyAdoptionRefreshPending = false
        }
        runCatching { settings.removeMembership() }
        welfareApi.invalidateVipInfoMemo()
    }

    override fun consumeLegacyAdoptionRefresh(): Boolean {
        ensureMembershipLoaded()
        return synchronized(stateLock) {
            // Read and reset under the lock, so only one caller sees true.
            val pending = legacyAdoptionRefreshPending
            legacyAdoptionRefreshPending = false
            pending
        }
    }

    /** 按 levelId 在当前目录中查找等级。 */
    fun findLevel(levelId: String?): MembershipLevel? = mutableCatalog.value?.findById(levelId)

    /** 当前目录是否由本会话的网络请求确认。 */
    override fun isCatalogServerConfirmed(): Boolean = catalogFromNetwork

    /**
     * 当前会员状态是否已由服务端确认**且属于 [ownerUserId]**。
     */
    override fun isServerConfirmedFor(ownerUserId: String?): Boolean {
        ensureMembershipLoaded()
        // A null owner never counts as confirmed. Otherwise only a write-back from refreshStatus
        // for that user sets lastStatusRefreshAt, and clearing or marking stale nulls it again.
        if (ownerUserId == null) return false
        return synchronized(stateLock) {
            !provisionalLegacySnapshot &&
                cachedOwnerUserId == ownerUserId &&
                lastStatusRefreshAt != null &&
                mutableCurrentMembership.value != null
        }
    }

    /** 使下一次状态读取访问服务端；不清除目录或本地快照。 */
    override fun markCurrentMembershipStale() {
        ensureMembershipLoaded()
        // The owner and cached membership stay readable. Only the TTL hit and the server
        // confirmation are lost.
        synchronized(stateLock) { lastStatusRefreshAt = null }
        welfareApi.invalidateVipInfoMemo()
    }

    override suspend fun refreshCatalog(): Either<MembershipError, MembershipCatalog> {
        val currentUserId = currentUserIdProvider()
        // 6 小时内的网络目录直接返回；否则同 key 请求经 [InFlightRequestCoalescer] 合并。
        freshCatalogFor(currentUserId)?.let { return Either.Right(it) }
        // Concurrent callers for the same user id share one fetchCatalog result.
        return catalogFlights.run(currentUserId) { fetchCatalog(currentUserId) }
    }

    override suspend fun refreshCurrentMembership(force: Boolean): Either<MembershipError, CurrentMembership> =
        refreshStatus(force = force, ttl = STATUS_SOFT_TTL)

    override suspend fun refreshCurrentMembershipOnEvent(): Either<MembershipError, CurrentMembership> {
        // 既无当前用户也不在登录中时直接返回未授权错误。
        if (currentUserIdProvider() == null && !isLoginPending()) {
            // Returned without touching any cached state.
            return DomainError.Network.Unauthorized.toMembershipError().left()
        }
        // 不按时长过期：仅在缓存缺失、权益到期、时钟回拨或用户变化时访问服务端。
        return refreshStatus(force = false, ttl = Duration.INFINITE)
    }

    override suspend fun refreshCurrentMembershipWith(
        fetchVip: suspend () -> VipCenterInfo?,
    ): CurrentMembership? =
        refreshStatus(force = true, ttl = STATUS_SOFT_TTL, fetchVip = fetchVip).getOrNull()

    override fun resolveProvisionalMembership(ownerUserId: String?): Boolean {
        ensureMembershipLoaded()
        return synchronized(stateLock) {
            // Returns true whenever a provisional snapshot was pending, whether it was adopted or
            // discarded. A second call returns false because the flag has been reset.
            var upgradeBoundSmartClaimUnbound = false
            if (provisionalLegacySnapshot) {
                provisionalLegacySnapshot = false
                upgradeBoundSmartClaimUnbound = true
                // Without a user, the provisional snapshot is dropped just as on logout. With a
                // user, it is adopted, and the disk copy is stamped while the lock is still held.
                if (ownerUserId == null) {
                    statusGeneration += 1
                    mutableCurrentMembership.value = null
                    lastStatusRefreshAt = null
                    cachedOwnerUserId = null
                    runCatching { settings.removeMembership() }
                } else {
                    cachedOwnerUserId = ownerUserId
                    legacyAdoptionRefreshPending = true
                    stampLegacySnapshotOwner(ownerUserId)
                }
            }
            upgradeBoundSmartClaimUnbound
        }
    }

    private companion object {
        /** 目录与身份快照的持久化编解码器。 */
        private val json: Json = Json { ignoreUnknownKeys = true }

        /** 会员状态的客户端缓存时长。 */
        private val STATUS_SOFT_TTL = 30.seconds

        /** 网络目录的缓存时长。 */
        private val CATALOG_TTL = 6.hours
    }
}
