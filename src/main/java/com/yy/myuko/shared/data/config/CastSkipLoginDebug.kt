/*
 * A debug switch hard-wired off, so callers never take the skip-login path.
 */
package com.yy.myuko.shared.data.config

/** 投屏跳过登录的调试开关；正式包恒为关，未登录时投屏照常先要求登录。 */
object CastSkipLoginDebug {
    fun isOn(): Boolean = false
}
