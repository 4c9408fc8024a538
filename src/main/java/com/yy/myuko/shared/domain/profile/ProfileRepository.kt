package com.yy.myuko.shared.domain.profile

import arrow.core.Either
import com.yy.myuko.shared.domain.profile.error.ProfileError
import com.yy.myuko.shared.domain.profile.model.PresetAvatarPage
import com.yy.myuko.shared.domain.profile.model.UpdateProfileInput
import com.yy.myuko.shared.domain.profile.model.UserProfile
import kotlinx.coroutines.flow.StateFlow

/** 当前用户资料及本地缓存。实现在 data 层。 */
interface ProfileRepository {
    /** 当前登录用户的资料；未加载时为 null。 */
    val userProfile: StateFlow<UserProfile?>

    /** 本地缓存的某用户资料；没有时为 null。 */
    fun cachedProfileOf(userId: String): UserProfile?

    /** 本地缓存是否已有该用户的性别、生日等详细资料。 */
    fun cachedProfileHasDetails(userId: String): Boolean

    /** 预设头像列表。 */
    suspend fun getPresetAvatarPage(): Either<ProfileError, PresetAvatarPage>

    /** 当前用户资料：有本会话已加载的且不 [forceRefresh] 时直接返回，否则从服务端取并更新 [userProfile]。 */
    suspend fun getUserProfile(forceRefresh: Boolean = false): Either<ProfileError, UserProfile>

    /** 修改资料；成功后 [userProfile] 与本地缓存随之更新。 */
    suspend fun updateProfile(input: UpdateProfileInput): Either<ProfileError, UserProfile>
}
