package com.yy.myuko.shared.presentation.screen.skinstore

import com.yy.myuko.business.base.error.DomainError
import com.yy.myuko.shared.domain.benefit.BenefitCenterSwitch
import com.yy.myuko.shared.domain.benefit.BenefitPendingKind
import com.yy.myuko.shared.domain.benefit.isBenefitRequestNotSent
import com.yy.myuko.shared.domain.welfare.error.isWriteResultUncertainHttpStatus
import kotlinx.atomicfu.AtomicRef
import kotlinx.atomicfu.atomic

// region 福利厅 · 购买 / 结果判定 / 错误文案
/** 确认阶段的重试延迟：0ms + 2s + 4s */
val BENEFIT_CONFIRM_DELAYS_MS: List<Long> = listOf(0L, 2_000L, 4_000L)

/** 本进程已购成功的 key */
internal val succeededPendingKeys: AtomicRef<List<String>> = atomic(emptyList())

/** 服务端业务码 → 拒单友好文案（未列出走服务端 message） */
val BENEFIT_REJECTION_MESSAGES: Map<Int, String> = mapOf(
    4210 to "金币不足，可前往任务中心获取",
    4311 to "该商品已下架",
    4312 to "已达到购买上限",
    4313 to "这张卡用不了，可能已使用或已过期",
    4314 to "当前人数较多，请稍后再试，金币未扣除",
    4315 to "操作太频繁，请稍后再试",
    4321 to "已永久拥有，无需重复购买"
)

/** 停售码；hint 用于按 description 文本识别停售 */
private val BENEFIT_SALE_PAUSED_CODES: Set<Int> = setOf(4318)
/**
 * Hints match as substrings anywhere in the description text.
 */
private val BENEFIT_SALE_PAUSED_HINTS: List<String> = listOf("暂停售卖", "暂停销售")

/** 诊断串：只标错误类型与 HTTP 码 */
internal fun DomainError.diagnostic(): String = when (this) {
    is DomainError.Network.Http -> "Http($code)"
    else -> this::class.simpleName ?: ""
}

/** 该权益是否已永久拥有（4321） */
fun DomainError.isAlreadyOwnedForever(): Boolean = this is DomainError.Network.Http && code == 4321

/**
 * 停售判定：
 * - HTTP 错误且 code 命中停售码 → true
 * - HTTP 错误且 description 含停售语 → true
 */
fun DomainError.isBenefitSalePaused(): Boolean {
    if (this !is DomainError.Network.Http) return false
    // A matching code returns true without reading the description.
    if (code in BENEFIT_SALE_PAUSED_CODES) return true
    val desc = description.toString()
    return BENEFIT_SALE_PAUSED_HINTS.any { desc.contains(it) }
}

/**
 * “确定性拒单”判定：
 *  - 请求根本没送达 → true
 *  - 确知停售 → true
 *  - 其它 HTTP 拒单 → true（除 [isWriteResultUncertainHttpStatus] 未决写码）
 */
fun DomainError.isDefiniteRejection(): Boolean {
    // These return true before the uncertain-write exclusion, so that exclusion never overrides a
    // not-sent or paused verdict.
    if (isBenefitRequestNotSent()) return true      // 请求根本没送达
    if (isBenefitSalePaused()) return true         // 确知停售
    // 写结果未决码仍不算确定性拒单
    return this is DomainError.Network.Http &&
        !isWriteResultUncertainHttpStatus(code)
}

/**
 * 无服务端答复：非 HTTP 的网络错误，不含 Unauthorized。
 */
fun DomainError.isNoServerAnswer(): Boolean =
    this is DomainError.Network &&
        this !is DomainError.Network.Http &&
        this != DomainError.Network.Unauthorized

/**
 * 请求从未送达：NoConnection（ResultUncertain 除外）与 DNS 失败。
 */
fun DomainError.isRequestNeverSent(): Boolean =
    when (this) {
        is DomainError.Network.NoConnection.ResultUncertain -> false   // 结果未决，不算未送达
        is DomainError.Network.NoConnection -> true
        is DomainError.Network.DNS -> true
        else -> false
    }

/** 金币不足（4210） */
fun DomainError.isShortOfCoins(): Boolean = this is DomainError.Network.Http && code == 4210

/** 拒单/失败文案映射 */
internal fun DomainError.rejectionMessage(kind: BenefitPendingKind): String {
    // The paused check runs first, so a paused item shows the paused text even when the request
    // was never sent.
    if (isBenefitSalePaused()) return "该商品已暂停售卖，金币未扣除"
    if (isBenefitRequestNotSent()) {
        // 购买时总闸或金币购买开关已关闭 → 按停售提示
        val switches = BenefitCenterSwitch.switches.value
        // Only BUY turns a closed switch into the paused text. Other kinds get the generic
        // not-open text.
        return if (
            kind == BenefitPendingKind.BUY &&
            (!switches.center || !switches.coinPurchase)
        ) {
            "该商品已暂停售卖，金币未扣除"
        } else {
            "暂未开放，请稍后再试"
        }
    }
    (this as? DomainError.Network.Http)?.code?.let { code ->
        BENEFIT_REJECTION_MESSAGES[code]?.let { return it }
    }
    // Non-HTTP errors give an empty body, so they always get the fallback text.
    val body = (this as? DomainError.Network.Http)?.description?.trim().orEmpty()
    // Server text is shown only if it is non-empty and contains neither "benefit." nor "http",
    // ignoring case.
    val userFacing = body.takeIf { it.isNotEmpty() && !it.contains("benefit.", true) && !it.contains("http", true) }
    return userFacing ?: if (kind == BenefitPendingKind.BUY) "购买失败，金币未扣除" else "使用失败，请稍后再试"
}

// endregion
