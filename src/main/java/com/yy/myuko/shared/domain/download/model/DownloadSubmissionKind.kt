package com.yy.myuko.shared.domain.download.model

/** 下载提交方式：单集或批量。 */
enum class DownloadSubmissionKind { SINGLE, BATCH }
