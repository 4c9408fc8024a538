/*
 * Android host binding that supplies the package name the gate needs.
 */
package com.yy.myuko.shared.domain.link.di

import android.content.Context

import org.koin.core.module.Module
import org.koin.dsl.module

/**
 * 外链宿主注入：绑本包名 [AppPackageName]，**同步**取 `Context.packageName`。
 */
val ExternalLinkPlatformModule: Module = module {
    // Needs a Context already bound in the Koin graph.
    single<AppPackageName> { AppPackageName(get<Context>().packageName) }
}
