package com.yy.myuko.shared.data.auth.api

import io.ktor.client.HttpClient

/** 登录配置接口（扫码登录协议版本，见 [LoginConfigApiData]）；目前没有调用方读取。 */
class LoginConfigApi(private val client: HttpClient)
