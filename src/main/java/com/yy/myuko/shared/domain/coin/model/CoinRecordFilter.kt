/*
 * Tabs that filter the coin record list, each with its label.
 */
package com.yy.myuko.shared.domain.coin.model

/** 金币流水筛选：全部、收入、支出；[label] 为页签文字。 */
enum class CoinRecordFilter(val label: String) {
    ALL("全部"),
    INCOME("收入"),
    EXPENSE("支出"),
}
