/*
 * Holds the stored welfare page partitions for one owner. Each partition carries its own save
 * time, so every part can be shown or aged separately.
 */
package com.yy.myuko.shared.data.welfare.local

import com.yy.myuko.shared.data.welfare.model.RewardPreviewApiData
import com.yy.myuko.shared.data.welfare.model.TaskListApiData
import com.yy.myuko.shared.data.welfare.model.VipCenterInfoApiData
import com.yy.myuko.shared.data.welfare.model.VipPlansApiData
import com.yy.myuko.shared.data.welfare.model.WatchProgressApiData

/** The welfare page's stored partitions for one owner; a partition never stored is null. */
data class WelfarePageCacheRecord(
    val taskList: WelfarePageCacheEntry<TaskListApiData>?,
    val rewardPreview: WelfarePageCacheEntry<RewardPreviewApiData>?,
    val vipInfo: WelfarePageCacheEntry<VipCenterInfoApiData>?,
    val vipPlans: WelfarePageCacheEntry<VipPlansApiData>?,
    val watchProgress: WelfarePageCacheEntry<WatchProgressApiData>?,
) {
    /**
     * True only when all five partitions are null; a record holding any one partition is not
     * empty.
     */
    val isEmpty: Boolean
        get() = taskList == null && rewardPreview == null && vipInfo == null && vipPlans == null && watchProgress == null
}
