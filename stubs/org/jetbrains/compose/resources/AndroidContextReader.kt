// Stand-in for setResourceReaderAndroidContext (Compose Multiplatform resources, Android only): the
// Android build reads resources through the app's Context; the JVM build reads them from the class
// path, so the context is not needed here.
package org.jetbrains.compose.resources

import android.content.Context

@Suppress("UNUSED_PARAMETER")
fun setResourceReaderAndroidContext(context: Context) = Unit
