package com.yy.myuko.shared.platform

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.yy.myuko.core.ui.foundation.theme.MyukoTheme

/**
 * The platform's launch splash drawn in Compose: the page background the launch window shows, so
 * content held for the splash does not flash through.
 */
@Composable
fun SplashContent(modifier: Modifier = Modifier) {
    Box(modifier = modifier.fillMaxSize().background(MyukoTheme.colorScheme.bgColorPage))
}
