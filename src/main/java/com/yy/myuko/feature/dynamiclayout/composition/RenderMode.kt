package com.yy.myuko.feature.dynamiclayout.composition

/** Whether a layout renders for an editor's preview or for the running app. */
enum class RenderMode { Preview, Runtime }
