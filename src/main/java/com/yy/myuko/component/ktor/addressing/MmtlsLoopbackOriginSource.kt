/*
 * Exposes the origin resolver, which defaults to mmtlsLoopbackOrigin, and only this object can
 * replace it.
 */
package com.yy.myuko.component.ktor.addressing

object MmtlsLoopbackOriginSource {
    var resolve: (libName: String) -> String? = ::mmtlsLoopbackOrigin
        private set
}
