package com.yy.myuko.shared.data.security.integrity

/**
 * 决策层：把启动判定的 action 映射为弹窗载荷（纯、无副作用）。
 * 仅 action=guide_official 且 officialURL 为 https 才产出；否则 null（放行）。
 */
internal fun SecurityAttestVerdict.toOfficialGuide(): OfficialGuide? =
    if (action == "guide_official" && officialUrl.startsWith("https://")) {
        OfficialGuide(officialUrl = officialUrl, ttlSec = ttlSec)
    } else {
        null
    }
