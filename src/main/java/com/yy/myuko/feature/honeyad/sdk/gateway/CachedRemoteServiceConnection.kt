package com.yy.myuko.feature.honeyad.sdk.gateway

import android.os.IBinder
import com.yy.myuko.feature.honeyad.sdk.transport.IHoneyAdRemoteService

/** 缓存宿主 Binder，并保存对应的死亡监听。 */
internal data class CachedRemoteServiceConnection(
    val remoteService: IHoneyAdRemoteService,
    val deathRecipient: IBinder.DeathRecipient,
)
