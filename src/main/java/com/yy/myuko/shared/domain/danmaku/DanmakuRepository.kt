package com.yy.myuko.shared.domain.danmaku

import arrow.core.Either
import com.yy.myuko.business.base.error.DomainError
import com.yy.myuko.shared.domain.danmaku.model.SendDanmakuInput

/** 弹幕。实现在 data 层。 */
interface DanmakuRepository {
    /** 发送一条弹幕；成功时返回弹幕 id。 */
    suspend fun sendDanmaku(input: SendDanmakuInput): Either<DomainError, String>
}
