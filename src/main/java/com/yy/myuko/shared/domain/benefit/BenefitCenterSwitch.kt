/*
 * Holds the process-wide benefit switches as state flows. Raw switches from config and a
 * catalog-usable flag combine into the published switches, while operation gates are stored on
 * their own. Each write to either input calls publish, so the effective value follows both inputs.
 */
package com.yy.myuko.shared.domain.benefit

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * 权益开关的进程内单一来源：[rawSwitches] 为启动配置解析出的开关（未拿到配置时为
 * [BenefitSwitches.noConfig]）；[switches] 为生效开关，目录不可用时整体收起为 [BenefitSwitches.off]。
 */
object BenefitCenterSwitch {
    private val mutableRaw = MutableStateFlow(BenefitSwitches.noConfig)
    private val catalogUsable = MutableStateFlow(true)
    /**
     * Starts equal to the raw default because catalogUsable starts true; publish keeps it in step
     * afterwards.
     */
    private val mutableSwitches = MutableStateFlow(BenefitSwitches.noConfig)
    private val mutableOpGates = MutableStateFlow(BenefitOpGates.Unprobed)

    val rawSwitches: StateFlow<BenefitSwitches> = mutableRaw.asStateFlow()
    val switches: StateFlow<BenefitSwitches> = mutableSwitches.asStateFlow()
    val opGates: StateFlow<BenefitOpGates> = mutableOpGates.asStateFlow()

    /** 写入启动配置解析出的开关。 */
    fun update(switches: BenefitSwitches) {
        mutableRaw.value = switches
        publish()
    }

    /** 目录是否可用（由权益仓库回写）。 */
    /** 操作探测的结果：哪些权益操作服务端支持。 */
    fun updateOpGates(gates: BenefitOpGates) {
        // Op gates do not feed publish, so changing them leaves switches untouched.
        mutableOpGates.value = gates
    }

    fun updateCatalogUsable(usable: Boolean) {
        catalogUsable.value = usable
        publish()
    }

    private fun publish() {
        // Example: raw is noConfig and usable is false, so off is published; setting usable back
        // to true republishes noConfig.
        mutableSwitches.value = if (catalogUsable.value) mutableRaw.value else BenefitSwitches.off
    }
}
