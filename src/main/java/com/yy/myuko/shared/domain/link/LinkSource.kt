package com.yy.myuko.shared.domain.link

/** 外链的来源界面，各有自己的范围表。 */
enum class LinkSource { OfficialDownload, TemplateAction, NoticePopup, DanmakuAd, NoticeHtml }

/** 由验签范围表决定 host 的来源。 */
internal val SIGNED_LINK_SOURCES: Set<LinkSource> =
    setOf(LinkSource.TemplateAction, LinkSource.NoticePopup, LinkSource.DanmakuAd, LinkSource.NoticeHtml)

/** 范围表为空时仍可在确认后打开的来源（运营自有内容）。 */
internal val EMPTY_TABLE_TRANSITION_SOURCES: Set<LinkSource> =
    setOf(LinkSource.TemplateAction, LinkSource.NoticePopup, LinkSource.NoticeHtml)
