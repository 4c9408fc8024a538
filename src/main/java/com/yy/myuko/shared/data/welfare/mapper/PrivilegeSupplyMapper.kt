/*
 * Turns the flattened privilege_supply task config into a PrivilegeSupplyConfig and falls back to
 * the DISABLED constant whenever the config is absent or unusable. The guards run in order: the
 * found flag, then reward type and amount, then extendConfig decoding, then the home cooldown
 * policy. Once all pass, fields are normalized: negative cap and cooldown clamp to 0 (-2 becomes
 * 0), blank strings become null, and rewardLevelCode must parse as an Int or is dropped. Target
 * levels keep trimmed primitives, drop blanks and JSON null, and keep objects or arrays as raw
 * JSON text.
 */
package com.yy.myuko.shared.data.welfare.mapper

import com.yy.myuko.core.platform.logger
import com.yy.myuko.shared.data.welfare.model.PrivilegeSupplyExtendApiData
import com.yy.myuko.shared.data.welfare.model.PrivilegeSupplySceneCooldownPolicyApiData
import com.yy.myuko.shared.data.welfare.model.TaskConfigApiData
import com.yy.myuko.shared.domain.welfare.model.PrivilegeSupplyConfig
import com.yy.myuko.shared.domain.welfare.model.PrivilegeSupplySceneCooldownConfig
import com.yy.myuko.shared.domain.welfare.model.PrivilegeSupplySceneCooldownPolicy
import com.yy.myuko.shared.domain.welfare.model.TaskRewardType
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonPrimitive

/**
 * Extra fields in extendConfig are skipped instead of failing the decode.
 */
private val privilegeSupplyJson = Json { ignoreUnknownKeys = true }

private val privilegeSupplyLogger = logger("PrivilegeSupplyMapper")

/** 提取字面量字符串: JsonPrimitive 去首尾空白, 空串当作未配置 */
private fun JsonPrimitive.literalOrNull(): String? =
    if (this is JsonNull) null else content.trim().takeIf { it.isNotEmpty() }

/**
 * task_config(privilege_supply) 打平层 → domain [PrivilegeSupplyConfig].
 *
 * 规则:
 * - !found → 整体关弹窗
 * - rewardType 非 vip_hours / rewardAmount <= 0 → 整体关弹窗
 * - extendConfig 解析失败 → 整体关弹窗
 * - sceneCooldown.home 非法(!= per_launch) → 整体关弹窗
 * - status != 1 或 popupEnabled 为 false → enabled=false
 * - popupDailyCap / dismissCooldownHours 为负 → 取 0
 */
fun TaskConfigApiData.toPrivilegeSupplyConfig(): PrivilegeSupplyConfig {
    // The only guard that returns without logging a warning.
    if (!found) return PrivilegeSupplyConfig.DISABLED
    // The amount is converted below at 60 minutes per unit, e.g. 3 becomes 180, so zero or
    // negative values are rejected here.
    if (rewardType != TaskRewardType.VipHours.value || rewardAmount <= 0) {
        privilegeSupplyLogger.w { "privilege_supply 奖励配置非法(rewardType=$rewardType, rewardAmount=$rewardAmount),按未配置关闭弹窗" }
        return PrivilegeSupplyConfig.DISABLED
    }
    // Malformed or mismatched JSON is logged and turned into DISABLED by the elvis return.
    val extend = runCatching {
        privilegeSupplyJson.decodeFromString(PrivilegeSupplyExtendApiData.serializer(), extendConfig)
    }.onFailure {
        privilegeSupplyLogger.w { "privilege_supply extendConfig 解析失败,按未配置关闭弹窗: ${it.message}" }
    }.getOrNull() ?: return PrivilegeSupplyConfig.DISABLED
    // Home accepts only per_launch, which is why the result hard-codes PerLaunch for home instead
    // of converting the decoded value.
    if (extend.sceneCooldown.home != PrivilegeSupplySceneCooldownPolicyApiData.PerLaunch) {
        privilegeSupplyLogger.w { "privilege_supply sceneCooldown.home=${extend.sceneCooldown.home} 非法(首页仅支持 per_launch),按未配置关闭弹窗" }
        // Past this guard a full config is always built; the popup can still be off through
        // enabled when status is not 1 or popupEnabled is false.
        return PrivilegeSupplyConfig.DISABLED
    }
    // rewardType/rewardAmount 在上方合法 guard 已保证有效 vip_hours + 正时长。
    return PrivilegeSupplyConfig(
        enabled = status == 1 && extend.popupEnabled,
        effectivePages = extend.effectivePages,
        popupDailyCap = extend.popupDailyCap.coerceAtLeast(0),
        dismissCooldownHours = extend.dismissCooldownHours.coerceAtLeast(0.0),
        rewardDurationMinutes = rewardAmount * 60L,
        rewardLevelName = rewardLevelName.ifBlank { null },
        sceneCooldown = PrivilegeSupplySceneCooldownConfig(
            home = PrivilegeSupplySceneCooldownPolicy.PerLaunch,
            videoDetail = extend.sceneCooldown.videoDetail.toDomainPolicy(),
        ),
        popupTargetLevels = extend.popupTargetLevels.mapNotNull { it.toTargetLevelLiteral() },
        vipLevelId = extend.vipLevelId?.literalOrNull(),
        rewardLevelId = rewardLevelId?.literalOrNull(),
        rewardLevelCode = rewardLevelCode?.literalOrNull()?.toIntOrNull(),
    )
}

/** 非 JsonPrimitive(对象/数组)按 JSON 文本原样返回 */
private fun JsonElement.toTargetLevelLiteral(): String? =
    when (this) {
        is JsonPrimitive -> literalOrNull()
        else -> toString()
    }

/**
 * An exhaustive when with no else branch, so adding an API policy value stops compilation here
 * until it is mapped.
 */
private fun PrivilegeSupplySceneCooldownPolicyApiData.toDomainPolicy(): PrivilegeSupplySceneCooldownPolicy =
    when (this) {
        PrivilegeSupplySceneCooldownPolicyApiData.PerLaunch ->
            PrivilegeSupplySceneCooldownPolicy.PerLaunch

        PrivilegeSupplySceneCooldownPolicyApiData.PerVideo ->
            PrivilegeSupplySceneCooldownPolicy.PerVideo
    }
