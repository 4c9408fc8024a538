/*
 * Lets Koin report whether its instance registry holds a non-scoped definition matching every
 * qualifier given, opting into the internal API to read that registry.
 */
@file:OptIn(KoinInternalApi::class)

package com.yy.myuko.component.koin

import org.koin.core.annotation.KoinInternalApi
import org.koin.core.Koin
import org.koin.core.definition.Kind
import org.koin.core.qualifier.Qualifier
import org.koin.core.qualifier.TypeQualifier

fun Koin.hasInstance(vararg qualifiers: Qualifier): Boolean {
    // With no qualifiers, any registered instance counts, scoped ones included.
    if (qualifiers.isEmpty()) {
        return !instanceRegistry.instances.isEmpty()
    } else {
        val factories =
            instanceRegistry.instances.values.map { it.beanDefinition }
        if (factories.isEmpty()) return false
        // All qualifiers must fit one definition; TypeQualifier matches its primary or secondary
        // type.
        return factories.any { def ->
            def.kind != Kind.Scoped && qualifiers.all { q ->
                when (q) {
                    is TypeQualifier -> def.primaryType == q.type || def.secondaryTypes.contains(q.type)
                    else -> def.qualifier?.value == q.value
                }
            }
        }
    }
}
