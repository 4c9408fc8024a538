/*
 * Answers a popup script's requests with the app's live state. Navigation is dispatched through
 * the supplied action host. Tracking is logged and sent to this popup's own reporter. User fields
 * are read from the current value of the auth and membership state at the moment of each call.
 * Apart from the logger, the bridge keeps no state of its own, so repeated reads can differ as
 * login or membership changes.
 */
package com.yy.myuko.shared.presentation.popup

import com.yy.myuko.core.platform.logger
import com.yy.myuko.feature.dynamiclayout.action.TemplateAction
import com.yy.myuko.feature.scriptpopup.bridge.PopupBridge
import com.yy.myuko.feature.scriptpopup.bridge.PopupUserField
import com.yy.myuko.shared.data.popup.CustomPopupReporter
import com.yy.myuko.shared.domain.auth.AuthRepository
import com.yy.myuko.shared.domain.auth.model.LoginState
import com.yy.myuko.shared.domain.membership.MembershipRepository
import com.yy.myuko.shared.domain.membership.model.CurrentMembership
import com.yy.myuko.shared.presentation.widget.dynamic.action.TemplateActionHost
import com.yy.myuko.shared.presentation.widget.dynamic.action.dispatchTemplateAction

/**
 * 宿主侧 [PopupBridge] 实现：脚本经此桥请求导航、读取用户字段、上报埋点。
 *
 * - **导航**交给 [TemplateActionHost] 执行，脚本只发意图。
 * - **[userField]**：从 [MembershipRepository] / [AuthRepository] 实时读取。
 * - **[track]**：交给该弹窗自己的 [CustomPopupReporter]。
 */
class AppScriptPopupBridge(
    private val authRepository: AuthRepository,
    private val membershipRepository: MembershipRepository,
    private val actionHost: TemplateActionHost,
    private val reporter: CustomPopupReporter,
) : PopupBridge {

    private val log = logger("ScriptPopup")

    override fun navigate(action: TemplateAction) {
        dispatchTemplateAction(action, actionHost)
    }

    override fun track(event: String, props: Map<String, Any?>) {
        // 仅记事件名与字段名，不打印值。
        log.i { "track $event ${props.keys}" }
        // The reporter receives only the event name; the props map is not forwarded here.
        reporter.track(event)
    }

    /**
     * This when is an expression without else, so the compiler requires a branch for every
     * PopupUserField; a new field must be handled here.
     */
    override fun userField(field: PopupUserField): Any? = when (field) {
        PopupUserField.IsLoggedIn -> authRepository.loginState.value is LoginState.LoggedIn
        // Any non-Active membership, or an Active one with no level, yields 0; an Active
        // membership whose level rank is 3 yields 3.
        PopupUserField.VipLevel -> (membershipRepository.currentMembership.value as? CurrentMembership.Active)?.level?.rank ?: 0
        // Unlike the level, a missing value stays null rather than 0: it is null when not Active
        // or without an expire time, otherwise epoch milliseconds.
        PopupUserField.VipExpireAt -> (membershipRepository.currentMembership.value as? CurrentMembership.Active)
            ?.expireTime?.toEpochMilliseconds()
    }
}
