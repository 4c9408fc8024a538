package com.yy.myuko.shared.domain.welfare

import arrow.core.Either
import com.yy.myuko.shared.domain.welfare.error.WelfareError
import com.yy.myuko.shared.domain.welfare.model.TaskCenterInfo

/** The welfare centre's server data. Implemented in the data layer. */
interface WelfareRepository {
    /** The task centre (tasks, sign-in state, balance); [forceRefresh] skips any cached copy. */
    suspend fun getTaskCenterInfo(forceRefresh: Boolean): Either<WelfareError, TaskCenterInfo>

    /** Drops what is held for the account that logs out. */
    suspend fun clear()
}
