/*
 * Source of a detail page's data; the enum holds no logic.
 */
package com.yy.myuko.shared.presentation.screen.episode

/** 详情数据来源：本地先行、仅本地、远程、本地与远程合并。 */
enum class DetailOrigin {
    LocalFirst,
    LocalOnly,
    Remote,
    Merged,
}
