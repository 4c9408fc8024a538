/*
 * Turns domain errors into playback errors and derives the offline flag and user text from a
 * playback error.
 */
package com.yy.myuko.shared.domain.playback.error

import com.yy.myuko.business.base.error.DomainError
import com.yy.myuko.business.base.error.GenericError
import com.yy.myuko.business.base.error.friendlyLoadErrorMessage
import com.yy.myuko.business.base.error.toGenericError
import com.yy.myuko.shared.domain.playback.model.PlaybackMembershipRequirement

/** 未登录、会员专享（服务码 [MEMBERS_ONLY_CODE]）单列，其余包装为通用错误。 */
fun DomainError.toPlaybackError(): PlaybackError = when {
    // Checked first and by equality, so only that exact Unauthorized value becomes LoginRequired.
    this == DomainError.Network.Unauthorized -> PlaybackError.LoginRequired
    // Only an HTTP error with service code 4030 means members only; the level stays Unknown and
    // the server's description is kept. Any other error becomes Generic.
    this is DomainError.Network.Http && code == MEMBERS_ONLY_CODE ->
        PlaybackError.MembershipRequired(PlaybackMembershipRequirement.Unknown, description)
    else -> PlaybackError.Generic(toGenericError())
}

/** 服务端拒绝非会员取流时，错误体里的服务码。 */
private const val MEMBERS_ONLY_CODE = 4030

/** 是否因为没有网络而失败。 */
val PlaybackError.isOffline: Boolean
    get() = this is PlaybackError.Generic && error is GenericError.Network.NoConnection

/** 给用户看的文案：网络类通用错误用统一的加载失败文案，其余用错误自身的文案。 */
fun PlaybackError.toFriendlyMessage(): String =
    if (this is PlaybackError.Generic && error is GenericError.Network) error.friendlyLoadErrorMessage() else message
