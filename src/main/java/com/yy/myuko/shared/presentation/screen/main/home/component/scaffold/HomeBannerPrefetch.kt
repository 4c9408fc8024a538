package com.yy.myuko.shared.presentation.screen.main.home.component.scaffold

/**
 * Pages the home banner pager keeps composed beyond the visible ones: none until [prefetchReady]
 * (the first frames have passed), then one on each side, so a swipe finds its neighbour loaded.
 */
fun homeBannerBeyondViewportPageCount(prefetchReady: Boolean): Int = if (prefetchReady) 1 else 0
