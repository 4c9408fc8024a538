package com.yy.myuko.core.shellapi

/**
 * Marks the activity that hosts the app's Compose UI.
 */
interface AppHostActivity
