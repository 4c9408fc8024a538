/*
 * Stall attribution causes, each mapped to the fixed string sent in reports. Changing a wire value
 * changes the reported data; renaming a constant does not.
 */
package com.yy.myuko.shared.domain.playback.usecase

/** 卡顿归因原因；wire 为上报 extra value 中的原因字段。 */
enum class StallCause(val wire: String) {
    Client("client"),
    Decode("decode"),
    CdnPath("cdn_path"),
    Dns("dns"),
    Connect("conn"),
    Tls("tls"),
    Cdn("cdn"),
    Origin("origin"),
    CdnOrOrigin("cdn_or_origin"),
    LocalNet("local_net"),
    Bandwidth("bandwidth"),
    Unknown("unknown"),
}
