package com.yy.myuko.shared.presentation.report

/** The toast after a report went through; it also tells whether the asked-for block of the author worked. */
fun contentReportSuccessMessage(blockRequested: Boolean, blockSucceeded: Boolean): String = when {
    !blockRequested -> "举报成功，我们会尽快处理"
    blockSucceeded -> "举报成功，已屏蔽该用户"
    else -> "举报成功，屏蔽该用户失败，请稍后再试"
}
