/*
 * Extension helpers that turn a film or schedule group into display text: a slash-joined metadata
 * line, an update tag, and a check for a time label.
 */
package com.yy.myuko.shared.presentation.screen.calendar

/**
 * 追新页分类元数据行：分类名、年份（大于 0 时）、地区及其余类型名，去掉空项后以 `/` 连接。
 */
fun FilmUiModel.categoryMetaLine(): String =
    buildList {
        add(categoryName)
        if (year > 0) add(year.toString())
        add(area)
        // Type names equal to the category are dropped so it appears only once; blank entries from
        // any step are removed before joining.
        addAll(typeNames.filter { it != categoryName })
    }.filter { it.isNotBlank() }.joinToString("/")

/**
 * 单个时间分段是否带时间标签。
 */
val CalendarScheduleGroupUiModel.hasTimeLabel: Boolean get() = timeLabel.isNotBlank()

/**
 * 海报更新状态标签：优先 [FilmUiModel.updateDesc]，为空白时回落 [FilmUiModel.episodeNum]。
 */
fun FilmUiModel.updateTagText(): String =
    updateDesc.ifBlank { episodeNum }
