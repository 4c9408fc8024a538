/*
 * Builds and emits one structured log line that describes how a viewer's effective membership
 * level was derived. report hands the logger a lambda that calls line, and line uses branchOf to
 * label the branch.
 */
package com.yy.myuko.shared.domain.membership.model

import com.yy.myuko.core.platform.logger

/**
 * 会员生效等级判定结果的单行日志上报。
 */
internal object MembershipDeriveLog {

    private val log = logger("MembershipDerive")

    /** 由判定结果与 tierFallback 旗标归类判定分支。 */
    fun branchOf(result: CurrentMembership, tierFallback: Boolean): MembershipDeriveBranch = when {
        // tierFallback is checked first, so it wins even when the result is Active, Expired or
        // None.
        tierFallback -> MembershipDeriveBranch.TierFallback
        result is CurrentMembership.None -> MembershipDeriveBranch.None
        else -> MembershipDeriveBranch.CatalogHit
    }

    /** 结构化单行日志文本；缺失的 levelId / topLevelId 记为"空"，缺失的 catalogVersion 记为"无"。 */
    internal fun line(
        source: String,
        result: CurrentMembership,
        tierFallback: Boolean,
        topLevelId: String?,
        catalogVersion: Long?,
    ): String {
        val (state, levelId) = when (result) {
            is CurrentMembership.Active -> "Active" to result.level.levelId
            is CurrentMembership.Expired -> "Expired" to result.level.levelId
            // None carries no level, so levelId stays null and is printed as "空".
            CurrentMembership.None -> "None" to null
        }
        // A blank topLevelId, not only null, is also printed as "空".
        return "MembershipDerive branch=${branchOf(result, tierFallback).label} " +
            "state=$state levelId=${levelId ?: "空"} " +
            "topLevelId=${topLevelId?.takeIf { it.isNotBlank() } ?: "空"} " +
            "catalogVersion=${catalogVersion ?: "无"} source=$source"
    }

    /** 以 Info 级别输出单行日志。 */
    fun report(
        source: String,
        result: CurrentMembership,
        tierFallback: Boolean,
        topLevelId: String?,
        catalogVersion: Long?,
    ) = log.i { line(source, result, tierFallback, topLevelId, catalogVersion) }
}
