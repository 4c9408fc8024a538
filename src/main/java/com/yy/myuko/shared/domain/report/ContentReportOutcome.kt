package com.yy.myuko.shared.domain.report

/** 内容举报结果。 */
enum class ContentReportOutcome { Succeeded, Declined, Unconfirmed }
