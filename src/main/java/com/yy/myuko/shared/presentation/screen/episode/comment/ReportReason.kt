/*
 * Report reasons; each pairs the label shown to the user with the type string sent in a report.
 */
package com.yy.myuko.shared.presentation.screen.episode.comment

/** 举报原因；[reasonType] 为上报接口的原因类型。 */
enum class ReportReason(val text: String, val reasonType: String) {
    Spam("垃圾广告", "spam"),
    Porn("色情低俗", "porn"),
    Abuse("辱骂攻击", "abuse"),
    Spoiler("剧透", "spoiler"),
    Mislead("误导信息", "mislead"),
    Other("其他", "other"),
}
