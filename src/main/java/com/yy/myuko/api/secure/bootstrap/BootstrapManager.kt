package com.yy.myuko.api.secure.bootstrap

/** Bootstrap 的管理入口（心跳回程与回前台刷新所需的部分）。 */
interface BootstrapManager {
    /**
     * 服务端报来的密钥版本 [serverKeyVersion] / 配置版本 [serverConfigVersion] 比本地新时重新 bootstrap；
     * 返回是否触发了重新 bootstrap。
     */
    suspend fun reBootstrapIfStale(serverKeyVersion: Int, serverConfigVersion: Long?): Boolean

    /** 强制重新 bootstrap；已有一次在进行时与之合并，等它完成后返回。 */
    suspend fun forceReBootstrapDeduped()
}
