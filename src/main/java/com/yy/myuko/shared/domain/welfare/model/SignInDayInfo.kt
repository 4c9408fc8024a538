/*
 * One calendar day: its number, its coins, its signed state, and four flags that default to false.
 */
package com.yy.myuko.shared.domain.welfare.model

data class SignInDayInfo(
    val day: Int,
    val coins: Int,
    val signed: Boolean,
    val isToday: Boolean = false,
    val isMilestone: Boolean = false,
    val isMakeup: Boolean = false,
    val doubled: Boolean = false
)
