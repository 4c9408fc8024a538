package com.yy.myuko.business.hotplug.model

data class PatchCheckResponse(
    val hasUpdate: Boolean,
    val fallbackDepth: Int, // base 回退深度
    val taskId: String, // 任务 ID
    val updateDesc : String, //更新文案
    val installTimeout : Long,  //安装超时时间
    val forceUpdate : Boolean, //是否强制更新
    val forceDowngrade : Boolean, // 强制降级
    val patch: UpdatePackage?,    // 差分包 (可选)
    val upgrade: UpdatePackage?,  // 全量包 (可选)
    val quickApply: Boolean,         // 快速应用
    val targetPatchVersion: String?,  // 目标 Patch 版本号
    val mandatory: Boolean = false,  // 强制更新补丁(门禁拦截)
)
