package com.yy.myuko.shared.domain.playback

/** 播放引擎预热：在首次起播前把引擎的原生库与类加载好，降低首播耗时。 */
interface PlayerEngineWarmup {
    /** 预热一次；已预热过时直接返回上次结果。true 表示原生引擎可用。 */
    fun warmUp(): Boolean
}
