package com.yy.myuko.shared.domain.report

/** 作者被屏蔽的来源：手动或举报。 */
enum class BlockedAuthorSource { Manual, Report }
