/*
 * Registers a Koin singleton wiring the decoy traffic engine to a Ktor transport, a private
 * coroutine scope and a clock lambda.
 */
package com.yy.myuko.shared.data.decoy.di

import com.yy.myuko.core.platform.currentTimeMillis
import com.yy.myuko.shared.data.decoy.DecoyTrafficEngine
import com.yy.myuko.shared.data.decoy.KtorDecoyTransport
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import org.koin.dsl.module

/** 诱饵流量 engine。HttpClient 取自 Koin 中的单例。 */
val DecoyDataModule = module {
    // SupervisorJob stops one failing child coroutine from cancelling its siblings.
    single { DecoyTrafficEngine(KtorDecoyTransport(get()), CoroutineScope(SupervisorJob() + Dispatchers.Default), { currentTimeMillis() }) }
}
