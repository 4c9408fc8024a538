package com.yy.myuko.core.ui.foundation.widgets

/**
 * 图片主机解析不到、处于跳过期时使用的异常。
 */
class UnresolvedImageHostException(host: String) :
    IllegalStateException("图片主机 $host 解析不到，5 分钟内不再试")
