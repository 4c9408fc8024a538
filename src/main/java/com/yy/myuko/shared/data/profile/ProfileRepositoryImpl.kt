/*
 * Serves the signed-in user's profile from one in-memory StateFlow backed by per-user snapshots in
 * ProfileSettings. getUserProfile and updateProfile first resolve the current user id, then call
 * ProfileApi. Each successful answer goes through remember, which builds the domain profile,
 * publishes it only if the session still belongs to that user, and writes the local snapshot. The
 * cached methods read only the snapshot and never touch the network.
 */
package com.yy.myuko.shared.data.profile

import arrow.core.Either
import arrow.core.left
import arrow.core.right
import com.yy.myuko.shared.data.auth.api.UserInfoApiData
import com.yy.myuko.shared.data.profile.api.ProfileApi
import com.yy.myuko.shared.data.profile.local.PersistedUserProfile
import com.yy.myuko.shared.data.profile.local.ProfileSettings
import com.yy.myuko.shared.data.user.model.toDomain
import com.yy.myuko.shared.domain.profile.ProfileRepository
import com.yy.myuko.shared.domain.profile.error.ProfileError
import com.yy.myuko.shared.domain.profile.error.toProfileError
import com.yy.myuko.shared.domain.profile.model.PageInfo
import com.yy.myuko.shared.domain.profile.model.PresetAvatar
import com.yy.myuko.shared.domain.profile.model.PresetAvatarPage
import com.yy.myuko.shared.domain.profile.model.UpdateProfileInput
import com.yy.myuko.shared.domain.profile.model.UserProfile
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * 用户资料仓库：[userProfile] 只持有当前登录用户的资料（换号后旧资料不再返回），每次取到或改好都写入
 * 按用户的本地快照。登录态尚未确定（[unknownSessionStateProvider]）或未登录时不发请求。
 */
class ProfileRepositoryImpl(
    private val api: ProfileApi,
    private val settings: ProfileSettings,
    private val userIdProvider: () -> String?,
    private val unknownSessionStateProvider: () -> Boolean,
) : ProfileRepository {
    private val _userProfile = MutableStateFlow<UserProfile?>(null)
    override val userProfile: StateFlow<UserProfile?> = _userProfile.asStateFlow()

    /**
     * Rebuilds a profile from the snapshot alone: email and phone come back empty,
     * showBindEmailBtn false and status 0, while a missing sex or birthday becomes 0 or an empty
     * string.
     */
    override fun cachedProfileOf(userId: String): UserProfile? = settings.read(userId)?.let {
        UserProfile(
            id = it.id, name = it.name, email = "", phone = "", avatar = it.avatar,
            showBindEmailBtn = false, status = 0, sex = it.sex ?: 0, birthday = it.birthday.orEmpty(),
        )
    }

    /**
     * True only when a snapshot exists and holds both sex and birthday; comparing with true turns
     * a missing snapshot into false.
     */
    override fun cachedProfileHasDetails(userId: String): Boolean =
        settings.read(userId)?.let { it.sex != null && it.birthday != null } == true

    override suspend fun getPresetAvatarPage(): Either<ProfileError, PresetAvatarPage> =
        api.getPresetAvatars().mapLeft { it.toProfileError() }.map { page ->
            PresetAvatarPage(page.list.map { PresetAvatar(it.id, it.url, it.name) }, PageInfo(page.total, page.pages))
        }

    override suspend fun getUserProfile(forceRefresh: Boolean): Either<ProfileError, UserProfile> {
        val userId = currentUserId() ?: return ProfileError.UserNotLoggedIn.left()
        // Returns the published profile without a request unless forceRefresh is set or the
        // profile belongs to a different user id, so a profile left from the previous account is
        // never handed out.
        _userProfile.value?.takeIf { !forceRefresh && it.id == userId }?.let { return it.right() }
        // A failed request leaves both the published profile and the snapshot untouched.
        return api.getUserInfo().mapLeft { it.toProfileError() }.map { remember(it) }
    }

    override suspend fun updateProfile(input: UpdateProfileInput): Either<ProfileError, UserProfile> {
        // Only the login check is needed here, because ProfileApi.updateProfile puts no user id in
        // the body.
        currentUserId() ?: return ProfileError.UserNotLoggedIn.left()
        return api.updateProfile(input).mapLeft { it.toProfileError() }.map { remember(it) }
    }

    private fun currentUserId(): String? =
        if (unknownSessionStateProvider()) null else userIdProvider()?.takeIf { it.isNotBlank() }

    private fun remember(info: UserInfoApiData): UserProfile {
        // A blank nickname falls back to the account name.
        val profile = UserProfile(
            id = info.userId,
            name = info.nickname.ifBlank { info.account },
            email = info.email,
            phone = info.phone,
            avatar = info.avatar,
            showBindEmailBtn = info.needBindEmail,
            status = info.status,
            sex = info.sex,
            birthday = info.birthday,
            titles = info.titles.map { it.toDomain() },
        )
        // A session that changed while the request ran does not take this profile.
        if (userIdProvider() == profile.id) _userProfile.value = profile
        // The snapshot is written whether or not the session changed during the request.
        settings.save(PersistedUserProfile(profile.id, profile.name, profile.avatar, profile.id, profile.sex, profile.birthday))
        return profile
    }
}
