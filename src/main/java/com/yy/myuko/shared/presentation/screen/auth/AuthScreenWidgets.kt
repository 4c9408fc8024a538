package com.yy.myuko.shared.presentation.screen.auth

/** Receiver of the auth screen's page widgets (LoginPage, RegisterPage, AttentionIconText), so they are called only through it. */
object AuthScreenWidgets
