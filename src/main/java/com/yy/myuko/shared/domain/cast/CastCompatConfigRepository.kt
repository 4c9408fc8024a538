package com.yy.myuko.shared.domain.cast

import com.yy.myuko.feature.cast.compat.CastCompatConfig
import com.yy.myuko.shared.domain.playback.ClientConfigBackedRepository

/** 投屏兼容开关的配置段（cast.* 键）。 */
interface CastCompatConfigRepository : ClientConfigBackedRepository<CastCompatConfig>
