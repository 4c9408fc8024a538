package com.yy.myuko.shared.presentation.screen.episode

/** 详情页在播放改道之前交给平台播放器执行的命令（见 [EpisodeViewModel.executePlatform]）。 */
sealed interface PlaybackPlatformCommand {
    /** 即将换线：先停下当前线路的播放，新线路解析期间不再出旧线路的声音。 */
    data object PrepareCodecLineSwitch : PlaybackPlatformCommand
}
