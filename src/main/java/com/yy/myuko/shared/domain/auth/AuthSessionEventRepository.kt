package com.yy.myuko.shared.domain.auth

import com.yy.myuko.shared.domain.auth.model.SessionInvalidation
import kotlinx.coroutines.flow.Flow

/** 会话失效事件：续期被拒或服务端拒绝会话时发出，界面处理后确认。实现在 data 层。 */
interface AuthSessionEventRepository {
    /** 尚未确认的会话失效。 */
    val sessionInvalidations: Flow<SessionInvalidation>

    /** 界面已处理该失效。 */
    fun acknowledge(invalidation: SessionInvalidation)
}
