package com.yy.myuko.shared.domain.welfare

import arrow.core.Either
import com.yy.myuko.shared.domain.welfare.error.WelfareError
import com.yy.myuko.shared.domain.welfare.model.BindInviteCodeResult
import com.yy.myuko.shared.domain.welfare.model.ClaimResult
import com.yy.myuko.shared.domain.welfare.model.ExchangeOrderStatus
import com.yy.myuko.shared.domain.welfare.model.InviteInfo
import com.yy.myuko.shared.domain.welfare.model.MakeupResult
import com.yy.myuko.shared.domain.welfare.model.PrivilegeSupplyConfig
import com.yy.myuko.shared.domain.welfare.model.ReportShareResult
import com.yy.myuko.shared.domain.welfare.model.SignInCalendar
import com.yy.myuko.shared.domain.welfare.model.SignInDoubleStatusResult
import com.yy.myuko.shared.domain.welfare.model.SignInResult
import com.yy.myuko.shared.domain.welfare.model.SubscribeResult
import com.yy.myuko.shared.domain.welfare.model.TaskCenterInfo
import com.yy.myuko.shared.domain.welfare.model.TaskCompleteResult
import com.yy.myuko.shared.domain.welfare.model.VipCenterInfo
import com.yy.myuko.shared.domain.welfare.model.VipPlansResult
import com.yy.myuko.shared.domain.welfare.model.WalletInfo
import com.yy.myuko.shared.domain.welfare.model.WelfareHub
import com.yy.myuko.shared.domain.welfare.model.WelfarePageSnapshot
import com.yy.myuko.shared.domain.welfare.model.WelfarePageSnapshotPeek

/** The welfare centre's server data. Implemented in the data layer. */
interface WelfareRepository {
    /** The task centre (tasks, sign-in state, balance); [forceRefresh] skips any cached copy. */
    suspend fun getTaskCenterInfo(forceRefresh: Boolean): Either<WelfareError, TaskCenterInfo>

    /** Drops what is held for the account that logs out. */
    suspend fun clear()

    suspend fun getVipCenterInfo(forceRefresh: Boolean): Either<WelfareError, VipCenterInfo>

    suspend fun getVipPlans(forceRefresh: Boolean): Either<WelfareError, VipPlansResult>

    suspend fun getWalletInfo(forceRefresh: Boolean): Either<WelfareError, WalletInfo>

    /** The sign-in calendar with each day's reward. */
    suspend fun getSignInRewardPreview(): Either<WelfareError, SignInCalendar>

    suspend fun getSignInDoubleStatus(): Either<WelfareError, SignInDoubleStatusResult>

    suspend fun signIn(): Either<WelfareError, SignInResult>

    suspend fun makeupSignIn(day: Int?): Either<WelfareError, MakeupResult>

    /** Completes the task named by [taskCode]; [nonce] ties an ad-rewarded completion to its ad. */
    suspend fun completeTask(taskCode: String, nonce: String?): Either<WelfareError, TaskCompleteResult>

    suspend fun reportShare(channel: String, reportNo: String?): Either<WelfareError, ReportShareResult>

    /** Exchanges coins for the plan; [idempotencyKey] lets a retried request count once. */
    suspend fun subscribeWithCoins(planId: String, idempotencyKey: String?): Either<WelfareError, SubscribeResult>

    suspend fun getExchangeOrderStatus(idempotencyKey: String): Either<WelfareError, ExchangeOrderStatus>

    suspend fun getWelfareHub(): Either<WelfareError, WelfareHub>

    suspend fun claimActivity(activityId: String, promoCode: String?): Either<WelfareError, ClaimResult>

    suspend fun getInviteInfo(): Either<WelfareError, InviteInfo>

    suspend fun bindInviteCode(code: String): Either<WelfareError, BindInviteCodeResult>

    suspend fun getPrivilegeSupplyConfig(): Either<WelfareError, PrivilegeSupplyConfig>

    /** The page's cached parts for the signed-in account, read from storage. */
    suspend fun getWelfarePageSnapshot(): WelfarePageSnapshot?

    /** What the last prefetch left in memory, without waiting. */
    fun peekWelfarePageSnapshot(): WelfarePageSnapshotPeek

    /** Reads the page's parts from storage into memory ahead of the page. */
    suspend fun prefetchWelfarePageSnapshot()
}
