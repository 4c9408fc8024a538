package com.yy.myuko.application.di

import com.yy.myuko.component.koin.KoinBootDSL
import com.yy.myuko.shared.data.notice.di.NoticeDataModule
import com.yy.myuko.shared.data.popup.di.CustomPopupDataModule
import com.yy.myuko.shared.domain.notice.di.NoticeDomainModule

/**
 * 公告模块注册：domain + data + 自定义弹窗 data 三个 module。
 */
val NoticeModules: KoinBootDSL.() -> Unit = {
    modules(NoticeDomainModule, NoticeDataModule, CustomPopupDataModule)
}
