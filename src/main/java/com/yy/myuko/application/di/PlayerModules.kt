package com.yy.myuko.application.di

import com.yy.myuko.component.koin.KoinBootDSL
import com.yy.myuko.feature.videoplayer.orchestrator.di.OrchestratorModule
import com.yy.myuko.shared.data.ad.di.AdDataModule
import com.yy.myuko.shared.data.config.di.ConfigDataModule
import com.yy.myuko.shared.data.core.di.CoreDataModule
import com.yy.myuko.shared.data.danmaku.di.DanmakuDataModule
import com.yy.myuko.shared.data.episode.di.EpisodeLikeDataModule
import com.yy.myuko.shared.data.interaction.di.InteractionDataModule
import com.yy.myuko.shared.data.player.di.PlayerDataModule
import com.yy.myuko.shared.data.playhistory.di.PlayHistoryDataModule
import com.yy.myuko.shared.data.resolve.di.ResolveDataModule
import com.yy.myuko.shared.data.video.di.VideoDataModule
import com.yy.myuko.shared.domain.danmaku.di.DanmakuDomainModule
import com.yy.myuko.shared.domain.episode.di.EpisodeLikeDomainModule
import com.yy.myuko.shared.domain.playback.di.DecodeCapabilityPlatformModule
import com.yy.myuko.shared.domain.playback.di.PlaybackDomainModule
import com.yy.myuko.shared.domain.playhistory.di.PlayHistoryDomainModule
import com.yy.myuko.shared.domain.video.di.VideoDomainModule

// 播放相关模块注册：核心/配置/广告/视频/播放/历史/弹幕/解析/互动/点赞的 domain 与 data module，以及播放编排 module
val PlayerModules: KoinBootDSL.() -> Unit = {
    modules(
        VideoDomainModule,
        PlayHistoryDomainModule,
        DanmakuDomainModule,
        PlaybackDomainModule,
        DecodeCapabilityPlatformModule,
        EpisodeLikeDomainModule,
        CoreDataModule,
        ConfigDataModule,
        AdDataModule,
        VideoDataModule,
        PlayerDataModule,
        PlayHistoryDataModule,
        DanmakuDataModule,
        ResolveDataModule,
        InteractionDataModule,
        EpisodeLikeDataModule,
        OrchestratorModule,
    )
}
