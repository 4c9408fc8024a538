// Stand-in for androidx.annotation.OptIn (androidx.annotation:annotation-experimental, Android only):
// marks code that uses an opt-in API of an androidx library.
package androidx.annotation

import kotlin.reflect.KClass

@Retention(AnnotationRetention.BINARY)
annotation class OptIn(vararg val markerClass: KClass<out Annotation>)
