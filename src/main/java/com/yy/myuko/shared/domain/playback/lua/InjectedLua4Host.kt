/*
 * Replays recorded HTTP responses to a Lua script by matching each call against a fixed list of
 * entries. The only state is a call counter per method and URL, so responses are matched by the
 * order of calls. The counters never reset, so a reused instance looks for later sequence numbers.
 */
package com.yy.myuko.shared.domain.playback.lua

import com.yy.myuko.feature.luaparser.LuaValue
import com.yy.myuko.feature.luaparser.lua4.Lua4AesPadding
import com.yy.myuko.feature.luaparser.lua4.Lua4Host
import com.yy.myuko.feature.luaparser.lua4.Lua4JsonDecodeResult
import com.yy.myuko.feature.luaparser.lua4.Lua4StringMode
import com.yy.myuko.shared.domain.playback.model.InjectedHttp

/**
 * 重放用 [Lua4Host]：http* 从注入表取体（同 method+url 递增 seq），
 * 非 HTTP 运算委派 [compute] 真计算。miss 抛 InjectedHttpMissException。
 * 注入体无法无损解码时抛 InjectedHttpBodyDecodeException。
 */
class InjectedLua4Host(
    private val entries: List<InjectedHttp>,
    private val compute: Lua4Host,
) : Lua4Host {
    /**
     * Keyed by method and exact URL string; a missing key means the first call, which is seq 0.
     */
    private val callCounts = mutableMapOf<String, Int>()

    private fun take(method: String, url: String): String {
        val key = "$method|$url"
        // The counter advances before the lookup, so a miss or a lossy body still uses up that
        // sequence number; e.g. the third GET of one URL asks for seq 2.
        val seq = callCounts[key] ?: 0
        callCounts[key] = seq + 1
        // The method is compared ignoring case, but the URL must match exactly; if entries are
        // duplicated, the first match in list order wins.
        val hit = entries.firstOrNull {
            it.method.equals(method, ignoreCase = true) && it.url == url && it.seq == seq
        } ?: throw InjectedHttpMissException(method, url, seq)
        if (!hit.bodyDecodedWithoutLoss) throw InjectedHttpBodyDecodeException(method, url, seq)
        return hit.body
    }

    /**
     * Headers play no part in matching.
     */
    override fun httpGet(url: String, headers: Map<String, String>): String = take("GET", url)

    /**
     * The request body and headers are ignored, so two POSTs to one URL are told apart only by
     * their order.
     */
    override fun httpPost(url: String, body: String, headers: Map<String, String>): String =
        take("POST", url)

    override fun jsonEncode(value: LuaValue): String = compute.jsonEncode(value)

    override fun jsonDecode(text: String): Lua4JsonDecodeResult = compute.jsonDecode(text)

    override fun md5(text: String): String = compute.md5(text)

    override fun hmacSha1(key: String, message: String): String =
        compute.hmacSha1(key, message)

    override fun hmacSha256(key: String, message: String): String =
        compute.hmacSha256(key, message)

    override fun aes128CbcDecrypt(
        key: String,
        iv: String,
        data: String,
        padding: Lua4AesPadding,
    ): String = compute.aes128CbcDecrypt(key, iv, data, padding)

    override fun aes128CbcEncrypt(
        key: String,
        iv: String,
        data: String,
        padding: Lua4AesPadding,
    ): String = compute.aes128CbcEncrypt(key, iv, data, padding)

    override fun base64Encode(input: String, mode: Lua4StringMode): String =
        compute.base64Encode(input, mode)

    override fun base64Decode(input: String, mode: Lua4StringMode): String =
        compute.base64Decode(input, mode)

    /**
     * Toasts are dropped during replay.
     */
    override fun toast(info: String, duration: Long) = Unit
}
