package com.yy.myuko.shared.domain.welfare.usecase

import com.yy.myuko.shared.domain.welfare.WelfareRepository

/** The server's clock, which business dates follow. */
class GetServerTimeUseCase(private val repository: WelfareRepository)
