/*
 * Each welfare operation is sent as a named semantic call with a JSON parameter object, and the
 * answer is decoded with the serializer passed in. Every request goes through call. Only task.list
 * is marked as a guest call, and it goes out incognito only when no authorization is present.
 * vip.info is the only answer kept in memory; it is reused until invalidateVipInfoMemo clears it
 * or a caller forces a fetch.
 */
package com.yy.myuko.shared.data.welfare.api

import arrow.core.Either
import com.yy.myuko.business.base.error.DomainError
import com.yy.myuko.business.base.rdic.invokeSemantic
import com.yy.myuko.component.ktor.addressing.rdic.SemanticInvoker
import com.yy.myuko.shared.data.auth.AuthSessionManager
import com.yy.myuko.shared.data.welfare.model.BindInviteCodeResponseApiData
import com.yy.myuko.shared.data.welfare.model.ClaimActivityResponseApiData
import com.yy.myuko.shared.data.welfare.model.ExchangeOrderStatusApiData
import com.yy.myuko.shared.data.welfare.model.InviteInfoApiData
import com.yy.myuko.shared.data.welfare.model.MakeupResponseApiData
import com.yy.myuko.shared.data.welfare.model.ReportShareApiData
import com.yy.myuko.shared.data.welfare.model.RewardPreviewApiData
import com.yy.myuko.shared.data.welfare.model.SignInDoubleStatusApiData
import com.yy.myuko.shared.data.welfare.model.SignInResponseApiData
import com.yy.myuko.shared.data.welfare.model.SubscribeApiData
import com.yy.myuko.shared.data.welfare.model.TaskCompleteApiData
import com.yy.myuko.shared.data.welfare.model.TaskConfigApiData
import com.yy.myuko.shared.data.welfare.model.TaskListApiData
import com.yy.myuko.shared.data.welfare.model.VipCenterInfoApiData
import com.yy.myuko.shared.data.welfare.model.VipPlansApiData
import com.yy.myuko.shared.data.welfare.model.WalletInfoApiData
import com.yy.myuko.shared.data.welfare.model.WelfareHubApiData
import kotlinx.serialization.KSerializer
import kotlinx.serialization.json.JsonObjectBuilder
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * 福利中心 API：任务、签到、钱包、会员中心与兑换、活动与邀请。
 * vip.info 的答复在内存中记一份，[invalidateVipInfoMemo] 或 force 时重新请求。
 */
class WelfareApi(
    private val rdicInvoker: SemanticInvoker? = null,
    private val authSessionManager: AuthSessionManager? = null,
) {
    /**
     * Set on each successful vip.info fetch and cleared by invalidateVipInfoMemo; a failed fetch
     * leaves any older memo in place.
     */
    @kotlin.concurrent.Volatile
    private var vipInfoMemo: VipCenterInfoApiData? = null

    /**
     * The params builder runs inside buildJsonObject, so the default empty builder sends an empty
     * object. For example, task.list while signed out goes incognito, and while signed in it goes
     * with the session. When authSessionManager is null there is no authorization, so a guest call
     * goes incognito.
     */
    private suspend fun <T> call(
        op: String,
        serializer: KSerializer<T>,
        guest: Boolean = false,
        params: JsonObjectBuilder.() -> Unit = {},
    ): Either<DomainError, T> = rdicInvoker.invokeSemantic(
        op, buildJsonObject(params).toString(), serializer, authSessionManager,
        isIncognite = guest && authSessionManager?.authorization() == null,
    )

    /** 游客也可读任务列表（未登录时展示注册任务）。 */
    suspend fun getTaskList(): Either<DomainError, TaskListApiData> = call("task.list", TaskListApiData.serializer(), guest = true)

    suspend fun getVipCenterInfo(force: Boolean = false): Either<DomainError, VipCenterInfoApiData> {
        // A forced call skips the memo even when one is held.
        if (!force) vipInfoMemo?.let { return Either.Right(it) }
        // Only a successful answer replaces the memo; an error is returned without touching it.
        return call("vip.info", VipCenterInfoApiData.serializer()).onRight { vipInfoMemo = it }
    }

    /** The next [getVipCenterInfo] asks the server again. */
    fun invalidateVipInfoMemo() {
        vipInfoMemo = null
    }

    suspend fun getVipPlans(): Either<DomainError, VipPlansApiData> = call("vip.plans", VipPlansApiData.serializer())

    suspend fun getWalletInfo(): Either<DomainError, WalletInfoApiData> = call("wallet.info", WalletInfoApiData.serializer())

    suspend fun getSignInRewardPreview(): Either<DomainError, RewardPreviewApiData> =
        call("signin.preview", RewardPreviewApiData.serializer())

    suspend fun getSignInDoubleStatus(): Either<DomainError, SignInDoubleStatusApiData> =
        call("signin.doubleStatus", SignInDoubleStatusApiData.serializer())

    suspend fun signIn(): Either<DomainError, SignInResponseApiData> = call("signin.sign", SignInResponseApiData.serializer())

    /**
     * When day is null the key is left out of the parameters entirely.
     */
    suspend fun makeupSignIn(day: Int?): Either<DomainError, MakeupResponseApiData> =
        call("signin.makeup", MakeupResponseApiData.serializer()) { day?.let { put("day", it) } }

    suspend fun completeTask(taskCode: String, nonce: String?): Either<DomainError, TaskCompleteApiData> =
        call("task.complete", TaskCompleteApiData.serializer()) {
            put("taskCode", taskCode)
            // A null nonce is left out rather than sent as a JSON null.
            nonce?.let { put("nonce", it) }
        }

    suspend fun reportShare(channel: String, reportNo: String?): Either<DomainError, ReportShareApiData> =
        call("share.report", ReportShareApiData.serializer()) {
            put("channel", channel)
            // A null reportNo is left out of the parameters.
            reportNo?.let { put("reportNo", it) }
        }

    /** Coins pay (payMethod 1); [idempotencyKey] makes a retry count once. */
    suspend fun subscribe(planId: String, idempotencyKey: String?): Either<DomainError, SubscribeApiData> =
        call("coin.exchange", SubscribeApiData.serializer()) {
            put("planId", planId)
            put("payMethod", 1)
            // Without a key the request carries no retry marker.
            idempotencyKey?.let { put("idempotencyKey", it) }
        }

    suspend fun getExchangeOrderStatus(idempotencyKey: String): Either<DomainError, ExchangeOrderStatusApiData> =
        call("exchange.status", ExchangeOrderStatusApiData.serializer()) { put("idempotencyKey", idempotencyKey) }

    suspend fun getWelfareHub(): Either<DomainError, WelfareHubApiData> = call("welfare.hub", WelfareHubApiData.serializer())

    suspend fun claimActivity(activityId: String, promoCode: String?): Either<DomainError, ClaimActivityResponseApiData> =
        call("activity.claim", ClaimActivityResponseApiData.serializer()) {
            put("activityId", activityId)
            // A null promoCode is left out of the parameters.
            promoCode?.let { put("promoCode", it) }
        }

    suspend fun getInviteInfo(): Either<DomainError, InviteInfoApiData> = call("invite.info", InviteInfoApiData.serializer())

    suspend fun bindInviteCode(code: String): Either<DomainError, BindInviteCodeResponseApiData> =
        call("invite.bind", BindInviteCodeResponseApiData.serializer()) { put("code", code) }

    /**
     * The task code is the only parameter; PrivilegeSupplyConfig reads its config through this
     * call.
     */
    suspend fun getTaskConfig(taskCode: String): Either<DomainError, TaskConfigApiData> =
        call("task.config", TaskConfigApiData.serializer()) { put("taskCode", taskCode) }
}
