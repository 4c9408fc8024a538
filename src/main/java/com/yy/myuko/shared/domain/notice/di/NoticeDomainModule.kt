/*
 * Registers the notice use cases with Koin as singletons. It wires NoticeListUseCase into
 * GetFilteredNoticesUseCase and SelectPopupNoticesUseCase into GetPopupNoticesUseCase. Each
 * definition is resolved when it is first requested, so the order of the definitions in the block
 * does not matter.
 */
package com.yy.myuko.shared.domain.notice.di

import com.yy.myuko.shared.data.notice.local.NoticeReadSettings
import com.yy.myuko.shared.domain.notice.NoticeRepository
import com.yy.myuko.shared.domain.notice.PopupNoticeHistoryStore
import com.yy.myuko.shared.domain.notice.usecase.GetFilteredNoticesUseCase
import com.yy.myuko.shared.domain.notice.usecase.GetPopupNoticesUseCase
import com.yy.myuko.shared.domain.notice.usecase.NoticeListUseCase
import com.yy.myuko.shared.domain.notice.usecase.RememberPopupNoticesUseCase
import com.yy.myuko.shared.domain.notice.usecase.RememberReadNoticeUseCase
import com.yy.myuko.shared.domain.notice.usecase.ReportPopupNoticesReadUseCase
import com.yy.myuko.shared.domain.notice.usecase.SelectPopupNoticesUseCase
import org.koin.dsl.module

val NoticeDomainModule = module {
    single {
        GetFilteredNoticesUseCase(
            get<NoticeListUseCase>(),
            get<NoticeReadSettings>(),
        )
    }
    single { NoticeListUseCase(get<NoticeRepository>()) }
    single { RememberReadNoticeUseCase(get<NoticeReadSettings>()) }
    single {
        // getOrNull lets this use case be built with a null NoticeReadSettings when none is
        // registered, whereas GetFilteredNoticesUseCase above uses get and fails to resolve
        // without one.
        SelectPopupNoticesUseCase(
            get<PopupNoticeHistoryStore>(),
            getOrNull<NoticeReadSettings>(),
        )
    }
    single {
        GetPopupNoticesUseCase(
            get<NoticeRepository>(),
            get<SelectPopupNoticesUseCase>(),
        )
    }
    single {
        RememberPopupNoticesUseCase(get<PopupNoticeHistoryStore>())
    }
    single {
        // PopupNoticeHistoryStore is optional here, although SelectPopupNoticesUseCase and
        // RememberPopupNoticesUseCase fetch it with get and need it registered.
        ReportPopupNoticesReadUseCase(
            get<NoticeRepository>(),
            getOrNull<PopupNoticeHistoryStore>(),
        )
    }
}
