package com.yy.myuko.shared.domain.welfare

/** Render plan for one sign-in cell. */
data class SignInCellVisual(
    val bg: SignInCellBg,
    val icon: SignInCellIcon,
    val value: SignInCellValueKind,
    val bordered: Boolean,
    val clickable: Boolean,
)

/** 签到格底色：普通、今日、已签、里程碑。 */
enum class SignInCellBg { Normal, Today, Signed, Milestone }

/** 签到格图标：金币、礼包、已签勾。 */
enum class SignInCellIcon { Coin, Gift, Check }

/** 签到格数值的展示方式：金额、文字、无。 */
enum class SignInCellValueKind { Amount, Text, None }
