package com.yy.myuko.shared.domain.welfare

/** Render plan for one sign-in cell. */
data class SignInCellVisual(
    val bg: SignInCellBg,
    val icon: SignInCellIcon,
    val value: SignInCellValueKind,
    val bordered: Boolean,
    val clickable: Boolean,
)
