package com.yy.myuko.shared.data.crash.local

import com.yy.myuko.shared.domain.crash.model.CrashEventType

/**
 * 准入决策——队列已满时决定挤掉哪些项、本条能否入队。纯函数。
 *
 * `early_hook` 项不参与挤占。其余项按文件名升序（即落盘先后，老→新）：
 * 第一步：本条非 crash → 同类只保留最新 `quota[type]-1` 条（缺省 quota 为 1），更老的挤掉；
 * 第二步：仍超 `maxItems-1` → 挤最老的非 crash 项；
 * 第三步：仍超 → 本条非 crash 则不接收；本条为 crash 则挤最老的 crash（新崩溃优先于旧崩溃）。
 */
internal fun planAdmission(
    entries: List<QueueEntry>,
    incomingEventType: String?,
    maxItems: Int,
    typeQuotas: Map<String, Int>,
): AdmissionPlan {
    val victims = mutableListOf<String>()
    // Protected entries are never evicted and never count toward maxItems.
    val ordered = entries.filterNot { it.isProtected }.sortedBy { it.name }
    // 第一步：本条非 crash → 同类只留最新 quota-1 条给本条腾位
    if (!CrashEventType.isCrash(incomingEventType)) {
        val incomingQuota = typeQuotas[incomingEventType] ?: 1
        // Keeps the newest quota-1 of this type. For example, quota 3 with 5 queued drops the
        // oldest 3 and keeps 2, plus the incoming one. Without a quota, every entry of this type
        // is evicted.
        ordered.filter { it.eventType == incomingEventType }
            .take((ordered.count { it.eventType == incomingEventType } - (incomingQuota - 1)).coerceAtLeast(0))
            .forEach { victims.add(it.name) }
    }
    // One slot is held back for the incoming entry. For example, maxItems 10 with 12 remaining
    // gives overflow 3.
    var remaining = ordered.filterNot { it.name in victims }
    // 第二步：仍超额 → 挤最老的非 crash 项
    var overflow = remaining.size - (maxItems - 1)
    if (overflow > 0) {
        val generalVictims =
            remaining.filterNot { CrashEventType.isCrash(it.eventType) }.take(overflow).map { it.name }
        victims.addAll(generalVictims)
        overflow -= generalVictims.size
        remaining = remaining.filterNot { it.name in generalVictims }
    }
    // 第三步：仍超额 → 本条非 crash 则不接收；本条为 crash 则挤最老的 crash
    if (overflow > 0) {
        // A rejected plan still carries the victims chosen in earlier steps.
        if (!CrashEventType.isCrash(incomingEventType)) return AdmissionPlan(victims, false)
        // Every non-crash entry is already gone here, so only crashes are evicted, oldest first.
        remaining.take(overflow).forEach { victims.add(it.name) }
    }
    return AdmissionPlan(victims, true)
}

/**
 * 遗留队列封顶——在已有队列上做减法，返回要挤掉的文件名。纯函数。
 *
 * `early_hook` 项不参与挤占。其余项按文件名升序（老→新）：非 crash 项按类只保留最新
 * `quota[type]` 条（缺省 quota 为 1），更老的挤掉；仍超 [maxItems] → 先挤最老的非 crash 项，
 * 仍超再挤最老的剩余项（即 crash）。全是 `early_hook` 时接受现状。
 */
internal fun planTrim(
    entries: List<QueueEntry>,
    maxItems: Int,
    typeQuotas: Map<String, Int>,
): List<String> {
    val victims = mutableListOf<String>()
    val ordered = entries.filterNot { it.isProtected }.sortedBy { it.name }
    // Crash entries are exempt from the per-type quota.
    ordered.filterNot { CrashEventType.isCrash(it.eventType) }.groupBy { it.eventType }.forEach { (type, byType) ->
        val cap = typeQuotas[type] ?: 1
        // Keeps the newest cap entries of each type. For example, 4 entries with cap 1 drops the
        // oldest 3.
        byType.take((byType.size - cap).coerceAtLeast(0)).forEach { victims.add(it.name) }
    }
    var remaining = ordered.filterNot { it.name in victims }
    // No slot is reserved here, so the limit is maxItems itself.
    var overflow = remaining.size - maxItems
    if (overflow > 0) {
        // 类配额收敛后仍超上限 → 先挤非 crash 项，仍超才动 crash
        val generalVictims =
            remaining.filterNot { CrashEventType.isCrash(it.eventType) }.take(overflow).map { it.name }
        victims.addAll(generalVictims)
        overflow -= generalVictims.size
        remaining = remaining.filterNot { it.name in generalVictims }
    }
    // Only crash entries remain at this point.
    if (overflow > 0) remaining.take(overflow).forEach { victims.add(it.name) }
    return victims
}
