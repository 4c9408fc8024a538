/*
 * Builds offline placeholder task-center data: balances, credits and sign-in counts are zeroed,
 * each task's completedCount is reset, ladder steps become Locked, and the result is flagged
 * isOfflineSkeleton. The cross-day form keeps one-time tasks (register, first recharge, or
 * dailyLimit 0 with totalLimit above 0) untouched, so their progress survives.
 */
package com.yy.myuko.shared.domain.welfare.model

/** 一次性任务判型：首注 / 首充，或有 total 而无 daily 上限的配置型一次性任务。 */
fun WelfareTask.isOneTimeTask(): Boolean =
    taskType == TaskType.Register || taskType == TaskType.FirstRecharge ||
        (dailyLimit == 0 && totalLimit > 0)

/**
 * 跨天骨架：先整体转为离线骨架，再按位置逐项配对——一次性任务保留原样，其余任务换成离线骨架版。
 * 数量取两者较短者（两者数量相同）。
 */
fun TaskCenterInfo.asCrossDaySkeleton(): TaskCenterInfo {
    val offline = asOfflineSkeleton()
    // Pairing by position works because asOfflineSkeleton maps tasks one-to-one in the same order;
    // for example, a task with dailyLimit 0 and totalLimit 1 keeps its original progress.
    return offline.copy(tasks = tasks.zip(offline.tasks) { orig, skel ->
        if (orig.isOneTimeTask()) orig else skel
    })
}

/** 离线骨架：清零计数类字段，所有任务转为离线骨架，并标记为离线骨架。 */
fun TaskCenterInfo.asOfflineSkeleton(): TaskCenterInfo =
    copy(
        coinBalance = 0L,
        tasks = tasks.map { it.asOfflineSkeleton() },
        todaySigned = false,
        currentSignDays = 0,
        continuousSignDays = 0,
        viewCredit = 0L,
        isOfflineSkeleton = true,
    )

/** 单条任务转为离线骨架：进度清零，阶梯转为离线骨架。 */
private fun WelfareTask.asOfflineSkeleton(): WelfareTask =
    copy(completedCount = 0, ladder = ladder?.asOfflineSkeleton())

/** 阶梯转为离线骨架：current 归零，各步状态置为 Locked。 */
private fun TaskLadder.asOfflineSkeleton(): TaskLadder =
    copy(current = 0, steps = steps.map { it.copy(status = LadderStepStatus.Locked) })
