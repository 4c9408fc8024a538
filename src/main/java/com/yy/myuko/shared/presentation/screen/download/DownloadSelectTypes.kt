package com.yy.myuko.shared.presentation.screen.download

/** 清晰度弹窗的提交方式：单集直接下载，或多选批量下载。 */
enum class DownloadSubmissionMode { Single, Batch }

/** 额度弹窗打开的原因：额度用尽，或主动领取更多。 */
enum class DownloadQuotaSheetReason { Exhausted, ClaimMore }
