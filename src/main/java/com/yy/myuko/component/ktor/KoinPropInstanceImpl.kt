package com.yy.myuko.component.ktor

import com.yy.myuko.component.koin.KoinPropInstance

/**
 * 以注解实例化的方式创建 [KoinPropInstance]；annotationType/equals/hashCode/toString 由编译器按注解语义生成。
 */
fun KoinPropInstanceImpl(
    preKey: String = "",
    namedInstances: Boolean = false,
): KoinPropInstance = KoinPropInstance(preKey = preKey, namedInstances = namedInstances)
