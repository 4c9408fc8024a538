package com.yy.myuko.component.ktor

import io.ktor.client.engine.HttpClientEngineFactory
import io.ktor.client.engine.okhttp.OkHttp

/** Android 平台的 engine：OkHttp。 */
val platformHttpEngine: HttpClientEngineFactory<*> = OkHttp
