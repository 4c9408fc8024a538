package com.yy.myuko.shared.presentation.screen.download
