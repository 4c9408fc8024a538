package com.yy.myuko.shared.domain.link

/** 拉取签名外链范围表的接口。 */
interface LinkScopeApi

/** 不接真实 HTTP 的落空实现。 */
object DisabledLinkScopeApi : LinkScopeApi
