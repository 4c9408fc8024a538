package com.yy.myuko.shared.domain.ad.renderproof

/**
 * 渲染证明协调器：广告会话的事件（grant → 开始观测，reward → 结算并上报）由此进入。
 */
interface AdRenderProofCoordinator {
    /** An ad of [placementId] / [transId] was granted to show: starts observing when the gate is on. */
    fun onGrant(placementId: String?, transId: String?)

    /** The ad's reward was reached: freezes the observation and reports its proof. */
    fun onReward(placementId: String?, transId: String?)
}

/** The coordinator installed at startup; null until one is installed. */
object AdRenderProofCoordinatorRegistry {
    @Volatile
    var current: AdRenderProofCoordinator? = null
        private set

    fun install(coordinator: AdRenderProofCoordinator) {
        current = coordinator
    }
}
