package com.yy.myuko.api.response

import kotlinx.serialization.json.Json

/**
 * 响应校验配置：[json] 用于解析响应信封。
 */
class ApiValidatorConfig(val json: Json)
