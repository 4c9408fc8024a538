package com.yy.myuko.application.di

import com.yy.myuko.component.koin.KoinBootDSL
import com.yy.myuko.shared.data.calendar.di.calendarDataModule
import com.yy.myuko.shared.domain.calendar.di.calendarDomainModule

/**
 * Calendar Koin modules, registered in domain -> data order.
 */
public val CalendarModules: KoinBootDSL.() -> Unit = {
    modules(
        calendarDomainModule,
        calendarDataModule,
    )
}
