/*
 * Converts birthday dates and gender labels to and from the forms ProfileEditState stores.
 */
@file:JvmName("ProfileEditStateKt")

package com.yy.myuko.shared.presentation.screen.profileedit

fun formatBirthdayDisplay(isoDate: String): String {
    val parts = isoDate.split('-')
    if (parts.size != 3) return isoDate
    val (y, m, d) = parts
    return "${y}年${m}月${d}日"
}

/**
 * Pads month and day: (1990, 5, 7) gives 1990-05-07.
 */
fun parseBirthdayInput(year: Int, month: Int, day: Int): String =
    "$year-${month.toString().padStart(2, '0')}-${day.toString().padStart(2, '0')}"

fun genderTextToInt(text: String): Int = when (text) {
    "男" -> 1
    "女" -> 2
    else -> 0
}
