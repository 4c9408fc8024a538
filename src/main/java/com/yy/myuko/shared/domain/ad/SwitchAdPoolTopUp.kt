package com.yy.myuko.shared.domain.ad

import co.touchlab.kermit.Logger
import com.yy.myuko.core.platform.logger

/** 换集广告预备池日志。 */
internal val switchAdPoolLog: Logger = logger("AdPool")

/** "…f3a9"：只取 placementId 末 4 位，供日志使用。 */
public fun placementIdTail(placementId: String): String = "…" + placementId.takeLast(4)
