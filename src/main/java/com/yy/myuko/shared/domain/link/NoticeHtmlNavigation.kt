package com.yy.myuko.shared.domain.link

/** 公告 HTML 内链接的去向。 */
enum class NoticeHtmlNavigation { StayInWebView, ExternalGate, SystemContact, Block }
