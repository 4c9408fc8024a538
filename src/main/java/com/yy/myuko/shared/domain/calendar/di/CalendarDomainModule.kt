/*
 * Koin module that registers one shared CalendarVideosUseCase, its constructor argument resolved
 * by Koin.
 */
package com.yy.myuko.shared.domain.calendar.di

import com.yy.myuko.shared.domain.calendar.usecase.CalendarVideosUseCase
import org.koin.dsl.module

val CalendarDomainModule =
    module {
        single { CalendarVideosUseCase(get()) }
    }
