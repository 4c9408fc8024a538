package com.yy.myuko.shared.presentation.screen.episode

/** 进入播放页时逐帧放出的阶段，按显示顺序：占位 → 视图模型 → 外壳 → 详情 → 完成。 */
enum class EpisodeEnterStage {
    Placeholder,
    Vm,
    Shell,
    Detail,
    Done,
}
