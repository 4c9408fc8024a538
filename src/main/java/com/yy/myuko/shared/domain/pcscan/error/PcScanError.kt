package com.yy.myuko.shared.domain.pcscan.error

import com.yy.myuko.business.base.error.DomainError

/** Why a PC scan call failed, as the scan pages tell the user. */
sealed interface PcScanError {
    /** No answer or an unclear one; the call can be retried. */
    data object Network : PcScanError
    /** The code's session is over or unknown: scan again. */
    data object Expired : PcScanError
    /** The server refused the code. */
    data object Rejected : PcScanError
    /** This app version does not serve the code's scene. */
    data object NotAvailable : PcScanError
    /** The code belongs to another account. */
    data object WrongAccount : PcScanError
    /** Another account scanned the code first. */
    data object ScannedByOther : PcScanError
    /** The account has reached its number of devices; [message] is the server's. */
    data class DeviceLimit(val message: String) : PcScanError
    /** The account may not log in; [message] is the server's. */
    data class AccountBlocked(val code: Int, val message: String) : PcScanError
    /** The scene refused the code for a reason of its own ([code], e.g. 4022: not the PC's account). */
    data class SceneRefused(val code: Int, val message: String) : PcScanError
}

/** Title and message of a notice shown for [PcScanError.AccountBlocked]. */
data class PcScanNotice(val title: String, val message: String)

fun PcScanError.AccountBlocked.notice(): PcScanNotice = PcScanNotice(
    title = "账号已被限制登录",
    message = message.ifBlank { "当前账号暂时无法在电脑端登录，如有疑问请联系客服" },
)

/**
 * The service's error codes: 404/410 expired, 409 scanned by another account, 403 wrong account,
 * 423 account blocked, 429 device limit, 501 scene not served, other 4xxx codes refused by the
 * scene; no or an unclear answer is [PcScanError.Network].
 */
fun DomainError.toPcScanError(): PcScanError = when (this) {
    is DomainError.Network.Http -> when (code) {
        404, 410 -> PcScanError.Expired
        409 -> PcScanError.ScannedByOther
        403 -> PcScanError.WrongAccount
        423 -> PcScanError.AccountBlocked(code, description)
        429 -> PcScanError.DeviceLimit(description)
        501 -> PcScanError.NotAvailable
        in 4000..4999 -> PcScanError.SceneRefused(code, description)
        in 500..599 -> PcScanError.Network
        else -> PcScanError.Rejected
    }
    is DomainError.Network -> PcScanError.Network
    else -> PcScanError.Rejected
}
