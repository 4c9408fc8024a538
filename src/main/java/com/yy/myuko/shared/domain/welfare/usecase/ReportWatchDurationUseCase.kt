package com.yy.myuko.shared.domain.welfare.usecase

import com.yy.myuko.shared.domain.auth.model.LoginState
import com.yy.myuko.shared.domain.welfare.WelfareRepository
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.StateFlow

/** Reports watch time for the watch-duration task, in its own [scope] so reports outlive a screen. */
class ReportWatchDurationUseCase(
    private val repository: WelfareRepository,
    private val loginState: StateFlow<LoginState>,
    private val scope: CoroutineScope,
)
