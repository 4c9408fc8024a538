/*
 * Registers the notice data layer as Koin singletons, so each dependent shares one instance. The
 * two local stores both resolve a Settings.Factory from the graph and each opens its own bucket.
 * The popup store is also exposed under its history-store interface.
 */
package com.yy.myuko.shared.data.notice.di

import com.yy.myuko.shared.data.account.accountOwnerKeyProvider
import com.yy.myuko.shared.data.notice.NoticeRepositoryImpl
import com.yy.myuko.shared.data.notice.api.NoticeApi
import com.yy.myuko.shared.data.notice.local.NoticeReadSettings
import com.yy.myuko.shared.data.notice.local.PopupNoticeSettings
import com.yy.myuko.shared.domain.notice.NoticeRepository
import com.yy.myuko.shared.domain.notice.PopupNoticeHistoryStore
import org.koin.core.module.dsl.singleOf
import org.koin.dsl.bind
import org.koin.dsl.module

/**
 * 公告数据层 Koin 模块。
 *
 * 显式声明 `NoticeRepositoryImpl` 对 `NoticeRepository` 的接口绑定。
 */
val NoticeDataModule = module {
    single { NoticeRepositoryImpl(get()) } bind NoticeRepository::class
    // Both NoticeApi arguments use getOrNull, so the API is still created with null arguments when
    // those definitions are not registered.
    single { NoticeApi(getOrNull(), getOrNull()) }
    // 已读集合持久化:注入账号维度键,按账号隔离。
    // accountOwnerKeyProvider 返回 null 时该存储进入 no-op。
    single { NoticeReadSettings(get(), accountOwnerKeyProvider(getOrNull())) }
    // 弹窗公告持久化状态,同时作为 PopupNoticeHistoryStore 提供。
    singleOf(::PopupNoticeSettings) bind PopupNoticeHistoryStore::class
}
