/*
 * Maps network and parsing failures into profile errors that carry user-facing text, and turns
 * those errors into display strings. toProfileError dispatches on the DomainError subtype and
 * sends HTTP failures to mapHttpCode, which picks a case by status code and, for 400 and 403, by
 * substrings of the server description. toFriendlyMessage then gives network failures a friendlier
 * wording.
 */
package com.yy.myuko.shared.domain.profile.error

import com.yy.myuko.business.base.error.DomainError
import com.yy.myuko.business.base.error.friendlyLoadErrorMessage
import com.yy.myuko.business.base.error.GenericError
import com.yy.myuko.business.base.error.toGenericError
import com.yy.myuko.business.base.rdic.isServerBusinessCode

/** 个人资料领域错误；[message] 为给用户看的文案。 */
sealed class ProfileError(open val message: String) {
    data object UserNotLoggedIn : ProfileError("请先登录")
    data object NicknameEmpty : ProfileError("昵称不能为空")
    data class NicknameTooLong(val maxLength: Int) : ProfileError("昵称不能超过${maxLength}个字符")
    data object NicknameInvalid : ProfileError("昵称含有不支持的字符")
    data object NicknameSensitive : ProfileError("昵称含有敏感内容，请修改")
    data class AvatarIdInvalid(val reason: String) : ProfileError(reason)
    data class AvatarUrlInvalid(val reason: String) : ProfileError(reason)
    data class AvatarRejected(val reason: String) : ProfileError(reason)
    data object AvatarNotFound : ProfileError("头像不存在")
    data class VipRequired(val reason: String) : ProfileError(reason)
    data class NetworkFailed(val reason: String) : ProfileError(reason)

    /**
     * Takes its message from the wrapped GenericError, so the text shown is whatever that error
     * holds.
     */
    data class Generic(val error: GenericError) : ProfileError(error.message)
}

/** 把 ProfileError 映射成 UI 用的易读错误文本 */
fun ProfileError.toFriendlyMessage(): String {
    return when {
        this is ProfileError.Generic && error is GenericError.Network ->
            friendlyLoadErrorMessage(error)
        // Matches the exact reason that toProfileError sets for non-HTTP, non-Unauthorized network
        // errors, so a "数据解析失败" reason keeps its own message.
        this is ProfileError.NetworkFailed && reason == "网络请求失败" ->
            "无法连接至异次元世界~"
        else -> message
    }
}

/**
 * DomainError → ProfileError 统一映射入口。
 */
fun DomainError.toProfileError(): ProfileError = when (this) {
    is DomainError.Network.Unauthorized -> ProfileError.UserNotLoggedIn
    is DomainError.Network.Http -> mapHttpCode(code, description, isServerBusinessCode(this))
    is DomainError.Network -> ProfileError.NetworkFailed("网络请求失败")
    // The more specific Network branches above must stay first, because when takes the first match
    // and the general Network branch would otherwise swallow them.
    DomainError.Serialization -> ProfileError.NetworkFailed("数据解析失败")
    else -> ProfileError.Generic(toGenericError())
}

private fun mapHttpCode(code: Int, description: String, serverBusiness: Boolean): ProfileError = when (code) {
    // A 400 whose description holds neither avatar keyword becomes NicknameSensitive, e.g. "bad
    // request" → NicknameSensitive.
    400 -> when {
        description.contains("头像 ID") || description.contains("avatarId") ->
            ProfileError.AvatarIdInvalid(description)
        description.contains("头像格式") || description.contains("URL") ->
            ProfileError.AvatarUrlInvalid(description)
        else -> ProfileError.NicknameSensitive
    }
    401 -> ProfileError.UserNotLoggedIn
    402 -> ProfileError.VipRequired(description)
    // A 403 becomes AvatarRejected only when the description contains "审核". Otherwise it stays a
    // generic HTTP error that keeps code 403 and the serverBusiness flag.
    403 -> when {
        description.contains("审核") -> ProfileError.AvatarRejected(description)
        else -> ProfileError.Generic(GenericError.Network.Http(403, description, serverBusiness))
    }
    404 -> ProfileError.AvatarNotFound
    else -> ProfileError.Generic(GenericError.Network.Http(code, description, serverBusiness))
}
