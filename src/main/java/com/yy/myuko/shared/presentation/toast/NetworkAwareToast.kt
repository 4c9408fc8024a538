package com.yy.myuko.shared.presentation.toast

import com.yy.myuko.business.base.error.GenericError

/**
 * The toast for a failed action: the offline copy while the device has no network, the unstable
 * network copy for other network failures, else the error's own message ([fallback] when it has none).
 */
fun toNetworkAwareToast(error: GenericError, isOnline: Boolean, fallback: String): String = when {
    !isOnline -> "网络不可用，请检查网络"
    error is GenericError.Network -> "网络不太稳定，请稍后再试"
    else -> error.message.ifBlank { fallback }
}
