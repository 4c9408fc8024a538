package com.yy.myuko.feature.advertising.model

import kotlinx.serialization.Serializable
import kotlinx.serialization.Transient

/**
 * 广告信息
 */
@Serializable
data class AdInfo(
    /** 广告位 id */
    val placementId: String? = null,
    
    /** 广告网络的广告位 id */
    val networkPlacementId: String? = null,
    
    /** 广告平台 id */
    val networkId: Int = 0,
    
    /** 广告平台名称 */
    val networkName: String? = null,
    
    /** 分组 id */
    val groupId: String? = null,
    
    /** AB 标识 */
    val abFlag: Int = 0,
    
    /** 加载优先级 */
    val loadPriority: Int = 0,
    
    /** 展示优先级 */
    val playPriority: Int = 0,
    
    /** 广告 eCPM */
    val eCPM: String = "",
    
    /** 币种，默认 CNY */
    val currency: String? = "CNY",
    
    /** 是否为 header bidding 模式 */
    val isHeaderBidding: Boolean = false,
    
    /** 加载 id */
    val loadId: String? = null,
    
    /** 用户 id */
    val userId: String? = null,
    
    /** 广告类型 */
    val adType: Int = 0,
    
    /** 广告平台侧的广告类型 */
    val networkAdType: Int = 0,
    
    /** 奖励发放时机 */
    val rewardTiming: Int = 0,
    
    /** 广告场景 */
    val scene: String? = null,
    
    val pecpm: String? = null,
    
    /** 业务扩展字段（任意值，不参与序列化） */
    @Transient
    val options: Map<String, Any>? = null,
    
    /** 广告平台扩展字段 */
    val networkOptions: String? = null,
    
    /** 竞价类型 */
    val bidType: Int = 0,
    
    /** 广告源下标 */
    val adSourceIndex: Int? = null,
    
    /** 渠道对象（不参与序列化） */
    @Transient
    val channelObject: Any? = null
)
