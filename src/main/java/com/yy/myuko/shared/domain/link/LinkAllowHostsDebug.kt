/*
 * Exposes a debug allow-host set as host strings; readProperty is a lambda, called only if
 * invoked.
 */
package com.yy.myuko.shared.domain.link

import com.yy.myuko.shared.presentation.navigation.readNavReentryDebugProperty

/**
 * 调试用 allow-host 覆盖。当前恒返回空集，不读取 [readProperty]。
 */
internal fun linkAllowHostsDebug(
    readProperty: () -> String = { readNavReentryDebugProperty("") },
): Set<String> {
    return emptySet()
}
