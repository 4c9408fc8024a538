/*
 * A process-wide mutable counter of how often the enter skeleton's draw cache was rebuilt.
 */
package com.yy.myuko.shared.presentation.screen.episode

/** 入场骨架屏绘制缓存的重建次数（尺寸或读到的状态变化时重建，不是每帧）。 */
object EnterSkeletonDrawStats {
    var cacheBuilds: Int = 0
}
