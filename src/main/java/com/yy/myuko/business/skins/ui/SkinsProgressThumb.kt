package com.yy.myuko.business.skins.ui

import androidx.compose.runtime.Composable

/** 当前皮肤的播放器进度条 thumb 图地址；没有皮肤或未配置时为 null。 */
@Composable
fun skinsProgressThumbUrl(): String? =
    LocalSkinsConfig.current?.player?.progressThumb?.takeIf { it.isNotBlank() }
