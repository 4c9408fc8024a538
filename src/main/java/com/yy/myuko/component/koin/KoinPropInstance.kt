package com.yy.myuko.component.koin

import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.SerialInfo

/**
 * Marks a serializable properties class: [preKey] is the key prefix its fields are read under
 * (see propertyInstance). Being [SerialInfo], it shows in the serial descriptor's annotations.
 */
@OptIn(ExperimentalSerializationApi::class)
@SerialInfo
@Target(AnnotationTarget.CLASS)
annotation class KoinPropInstance(
    val preKey: String = "",
    val namedInstances: Boolean = false,
)
