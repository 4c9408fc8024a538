package com.yy.myuko.shared.domain.welfare.usecase

import com.yy.myuko.shared.domain.welfare.WelfareRepository

/** The watch-duration task's progress; reads share [reportUseCase]'s account. */
class GetWatchDurationStatusUseCase(
    private val repository: WelfareRepository,
    private val reportUseCase: ReportWatchDurationUseCase,
)
