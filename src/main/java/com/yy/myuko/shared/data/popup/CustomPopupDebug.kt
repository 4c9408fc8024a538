package com.yy.myuko.shared.data.popup

/** 自定义弹窗的调试覆盖：null = 不覆盖；false = 强制关；true = 强制开。 */
object CustomPopupDebug {
    @Volatile
    var forced: Boolean? = null
}
