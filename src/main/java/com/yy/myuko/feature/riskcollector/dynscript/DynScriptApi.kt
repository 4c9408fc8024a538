/*
 * The server interface the loader calls: head lists scripts, blob gives one script's content,
 * pubkeys adds signing keys.
 */
package com.yy.myuko.feature.riskcollector.dynscript

/** 动态脚本接口：head（当前脚本清单与签名）、blob（单个脚本内容）、pubkeys（签名公钥列表）。 */
interface DynScriptApi {
    suspend fun head(kind: String): DynHeadResponse

    suspend fun blob(kind: String, scriptId: String, version: Long): DynBlobResponse

    /** 服务端下发的公钥列表；不下发时为 null。 */
    suspend fun pubkeys(kind: String): DynPubKeys?
}
