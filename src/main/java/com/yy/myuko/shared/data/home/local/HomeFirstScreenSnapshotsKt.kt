/*
 * Resolves the owner key for home snapshots from the current login state, and trims module data to
 * the first screen.
 */
package com.yy.myuko.shared.data.home.local

import com.yy.myuko.shared.data.account.AccountOwnerKey
import com.yy.myuko.shared.data.home.model.VideoModulesApiData
import com.yy.myuko.shared.domain.auth.AuthRepository
import org.koin.mp.KoinPlatform

internal val homeSnapshotOwner: () -> String? = {
    // 登录态在 AuthRepository 里（rootScope 的 loginState）；尚未就绪或出错时返回 null。
    runCatching {
        val koin = KoinPlatform.getKoinOrNull()
        val auth = koin?.scopeRegistry?.rootScope?.getOrNull<AuthRepository>(AuthRepository::class)
        val loginState = auth?.loginState
        val stateValue = loginState?.value
        // Every link must exist; a missing one, or any exception caught by runCatching, yields
        // null instead of an owner key.
        if (koin != null && auth != null && loginState != null && stateValue != null) {
            AccountOwnerKey.of(stateValue)
        } else {
            null
        }
    }.getOrNull()
}

/** 首屏只取前 4 个模块。 */
fun VideoModulesApiData.firstScreen(): VideoModulesApiData =
    if (list.size <= 4) this else copy(list = list.take(4))
