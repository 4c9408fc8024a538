package com.yy.myuko.feature.cast.upnp

/**
 * 一个 UPnP Action 请求：服务类型 + action 名 + 参数 XML 片段。
 *
 * 参数 XML 片段在此处原样拼入 SOAP Envelope，不做转义；调用方需自行转义好再传入。
 * 传 "" 代表该 action 无参数。
 */
data class ActionRequest(
    val serviceType: String,
    val action: String,
    /** 参数 XML 片段，无参数时传 "". */
    val argsXml: String,
) {
    fun soapEnvelope(): String = """
        <?xml version="1.0" encoding="utf-8"?>
        <s:Envelope xmlns:s="http://schemas.xmlsoap.org/soap/envelope/" s:encodingStyle="http://schemas.xmlsoap.org/soap/encoding/">
          <s:Body>
            <u:$action xmlns:u="$serviceType">$argsXml</u:$action>
          </s:Body>
        </s:Envelope>
    """.trimIndent()
}
