package com.yy.myuko.shared.presentation.screen.membercenter

import com.yy.myuko.shared.domain.auth.model.LoginState
import com.yy.myuko.shared.domain.profile.model.UserProfile

/** 会员信息当前是否处于登录态。 */
internal fun LoginState.isLoggedIn(): Boolean = this is LoginState.LoggedIn

/** 登录主体 key。 */
private fun memberCenterSessionKey(loginState: LoginState): String {
    // Each login subject gets a distinct key, so a cached seed never applies across users. A
    // logged-in state with a null userId yields the bare "logged-in:" key.
    return when (loginState) {
        LoginState.Unknown -> "unknown"
        LoginState.LoggedOut -> "logged-out"
        is LoginState.LoggedIn -> "logged-in:${loginState.userId.orEmpty()}"
    }
}

/** 已登录用户资料对应的登录主体 key。 */
private fun memberCenterSessionKey(profile: UserProfile): String = "logged-in:${profile.id}"

/** 仅在尚未加载内容且会话 key 一致时，用缓存补丁填充状态。 */
internal fun MemberCenterState.withCachedSeed(sessionKey: String, patch: MemberCenterLoadPatch): MemberCenterState {
    // Seeds at most once, and only for the same session. Null patch fields keep their current
    // values.
    if (hasLoadedContent || authSessionKey != sessionKey) return this
    return copy(
        hasLoadedContent = true,
        catalog = patch.catalog ?: catalog,
        membership = patch.membership ?: membership,
        coinBalance = patch.coinBalance ?: coinBalance,
        membershipTiers = patch.membershipTiers ?: membershipTiers,
        exchangeGroups = patch.exchangeGroups ?: exchangeGroups,
    )
}
