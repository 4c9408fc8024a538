package com.yy.myuko.business.hotplug.mandatory

import com.yy.myuko.business.hotplug.model.UpdatePackage

/**
 * 强制更新门禁的结论。sealed —— `when` 穷举，漏分支编译期报错。
 */
sealed interface GateDecision {

    /**
     * 放行 —— 不拦用户。[reason] 说明为什么放。
     */
    data class Pass(val reason: PassReason) : GateDecision

    /**
     * 拦截 + 阻塞拉取。[patchPackage] 为需要拉取、校验并安装的补丁包。
     *
     * [targetPatchVersion] 为要更新到的目标补丁版本。
     */
    data class Block(
        val targetPatchVersion: String,
        val patchPackage: UpdatePackage,
    ) : GateDecision

    /**
     * 拦截 + 离线封禁页。
     *
     * [targetPatchVersion] 同 [Block]。
     */
    data class BlockOffline(
        val targetPatchVersion: String,
    ) : GateDecision
}
