/*
 * Groups the calendar domain and data Koin modules for registration at boot.
 */
package com.yy.myuko.application.di

import com.yy.myuko.component.koin.KoinBootDSL
import com.yy.myuko.shared.data.calendar.di.CalendarDataModule
import com.yy.myuko.shared.domain.calendar.di.CalendarDomainModule

public val CalendarModules: KoinBootDSL.() -> Unit = {
    modules(
        CalendarDomainModule,
        CalendarDataModule,
    )
}
