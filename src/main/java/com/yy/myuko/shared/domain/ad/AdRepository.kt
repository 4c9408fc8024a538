package com.yy.myuko.shared.domain.ad

import arrow.core.Either
import com.yy.myuko.business.base.error.DomainError
import com.yy.myuko.business.base.error.GenericError

/** 广告服务端接口：广告位配置、签名、领奖与事件上报。 */
interface AdRepository {
    /** 广告位配置；[slotCode] 为 null 时取全部槽位。 */
    suspend fun getSlots(slotCode: String?): Either<GenericError, List<AdSlotConfig>>

    /** 为一次展示领取签名。 */
    suspend fun getSignature(slotCode: String, isVertical: Boolean): Either<DomainError, AdSignature>

    /** 看完广告后凭签名领奖。 */
    suspend fun claim(slotCode: String, signature: String): Either<DomainError, ClaimResult>

    /** 上报一次 SDK 事件；[extra] 为编码后的错误诊断。 */
    suspend fun reportEvent(context: AdSdkEventContext, event: AdSdkEvent, extra: String?): Either<DomainError, Unit>
}
