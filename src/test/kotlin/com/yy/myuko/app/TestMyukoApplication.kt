package com.yy.myuko.app

import android.app.Application

/**
 * Robolectric takes "Test" + the manifest's Application class name in its place when there is one, so
 * Robolectric tests run on a plain Application; AppStartRobolectricTest asks for the real one.
 */
class TestMyukoApplication : Application()
