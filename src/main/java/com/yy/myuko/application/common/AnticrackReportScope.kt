package com.yy.myuko.application.common

import org.koin.core.qualifier.Qualifier
import org.koin.core.qualifier.named

/** The app-wide background [kotlinx.coroutines.CoroutineScope] that startup and report work run on. */
val anticrackReportScopeQualifier: Qualifier = named("anticrackReportScope")
