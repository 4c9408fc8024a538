package com.yy.myuko.shared.presentation.screen.episode

/**
 * [EpisodeEnterHost] 的页面模型创建记录：[created] 为是否已创建过，[early] 为入场结束前提前创建的
 * 模型。组合期间写入的普通字段，没有观察者。
 */
class EnterHostCreateMark<T : Any> {
    var created: Boolean = false
    var early: T? = null
}
