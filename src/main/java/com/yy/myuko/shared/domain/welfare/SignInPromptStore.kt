package com.yy.myuko.shared.domain.welfare

import kotlinx.datetime.LocalDate

/** 签到自动弹窗：每个场景每天只认领一次。 */
interface SignInPromptStore {
    /** 当天该场景首次认领时返回 true。 */
    suspend fun claimAutoPrompt(scene: String, date: LocalDate): Boolean
}
