/*
 * Registers the cast data and domain Koin modules at boot, data first, in one modules call.
 */
package com.yy.myuko.application.di

import com.yy.myuko.component.koin.KoinBootDSL
import com.yy.myuko.shared.data.cast.di.CastDataModule
import com.yy.myuko.shared.domain.cast.di.CastDomainModule

public val CastModules: KoinBootDSL.() -> Unit = {
    modules(
        CastDataModule,
        CastDomainModule,
    )
}
