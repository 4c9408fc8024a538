package com.yy.myuko.business.hotplug.model

/**
 * 补丁处理结果
 */
data class HotplugPatchResult(
    val isSuccess: Boolean, // 是否补丁成功
    val rawPatchFilePath: String?, // 补丁文件路径
    val useEmergencyMode: Boolean, // 是否为emergency模式
    val totalCostTime: Long,        // 合入补丁总耗时
    val dexCostTime: Long,          // 合入dex补丁耗时
    val soCostTime: Long,           // 合入so补丁耗时
    val resCostTime: Long,          // 合入资源补丁耗时
    val type: PatchType,            // 补丁类型
    val dexoptTriggerTime: Long,    // 触发dexopt优化耗时
    val isOatGenerated: Boolean,    // dexopt是否生成了oat
    val error: Throwable?, //错误信息
    val patchVersion: String? //补丁版本
)
