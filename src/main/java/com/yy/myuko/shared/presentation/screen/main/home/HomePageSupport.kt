package com.yy.myuko.shared.presentation.screen.main.home

import androidx.compose.runtime.Composable
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LifecycleEventEffect

/**
 * 模板参数的进程级缓存：同一份配置只解析一次，配置不变时返回同一实例。
 */
object HomeTemplateParamsCache {
    private var lastConfigs: Map<String, String>? = null
    private var lastParams: HomeTemplateParams = HomeTemplateParams.Default

    @Synchronized
    fun refresh(configs: Map<String, String>?): HomeTemplateParams {
        if (configs != lastConfigs) {
            lastConfigs = configs
            lastParams = HomeTemplateParams.fromConfigs(configs)
        }
        return lastParams
    }
}

/** 首页回到前台（ON_RESUME）时回调 [onResume]，用来续上会员兑换额度的刷新。 */
@Composable
fun VipRedeemQuotaResumeEffect(onResume: () -> Unit) {
    LifecycleEventEffect(Lifecycle.Event.ON_RESUME) { onResume() }
}
