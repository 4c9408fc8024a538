package com.yy.myuko.application.di

import com.yy.myuko.component.koin.KoinBootDSL
import com.yy.myuko.shared.data.media.di.mediaDataModule
import com.yy.myuko.shared.domain.media.di.MediaDomainModule

val MediaLibraryModules: KoinBootDSL.() -> Unit = {
    modules(
        mediaDataModule,
        MediaDomainModule,
    )
}
