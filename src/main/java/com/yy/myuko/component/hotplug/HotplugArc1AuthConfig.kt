/*
 * Holds the credentials plus the clock and nonce functions that HotplugArc1Auth reads when it is
 * installed.
 */
package com.yy.myuko.component.hotplug

import kotlin.time.Clock

internal class HotplugArc1AuthConfig {
    var appId: String = ""
    var appSecret: String = ""

    /** 默认使用系统时钟（秒）。 */
    val clockSeconds: () -> Long = { Clock.System.now().epochSeconds }

    /** 默认为每次请求生成 128-bit hex nonce。 */
    val nonceFactory: () -> String = ::randomNonce
}
