package com.yy.myuko.shared.domain.playback.error

import com.yy.myuko.business.base.error.DomainError
import com.yy.myuko.business.base.error.GenericError
import com.yy.myuko.business.base.error.friendlyLoadErrorMessage
import com.yy.myuko.business.base.error.toGenericError

/** 未登录单列，其余包装为通用错误。 */
fun DomainError.toPlaybackError(): PlaybackError =
    if (this == DomainError.Network.Unauthorized) PlaybackError.LoginRequired else PlaybackError.Generic(toGenericError())

/** 是否因为没有网络而失败。 */
val PlaybackError.isOffline: Boolean
    get() = this is PlaybackError.Generic && error is GenericError.Network.NoConnection

/** 给用户看的文案：网络类通用错误用统一的加载失败文案，其余用错误自身的文案。 */
fun PlaybackError.toFriendlyMessage(): String =
    if (this is PlaybackError.Generic && error is GenericError.Network) error.friendlyLoadErrorMessage() else message
