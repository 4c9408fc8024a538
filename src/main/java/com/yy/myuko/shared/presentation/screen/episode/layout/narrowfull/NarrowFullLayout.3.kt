package com.yy.myuko.shared.presentation.screen.episode.layout.narrowfull
