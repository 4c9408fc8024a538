/*
 * Describes the back-stack target to pop up to when navigating, either by a router instance
 * (Route) or by a router class (Class), each carrying inclusive and saveState flags.
 */
package com.yy.myuko.core.ui.navigation

import kotlin.reflect.KClass

/**
 * 跳转时回退到指定路由的目标
 *
 * @constructor Create empty Pop up to target
 */
sealed class PopUpToTarget {

    class Route protected constructor() : PopUpToTarget() {

        lateinit var route: NavRouter
            private set

        var inclusive: Boolean = false
            private set

        var saveState: Boolean = false
            private set

        /**
         * Two Route targets are equal only when route, inclusive and saveState all match, and
         * hashCode mixes the same three fields.
         */
        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (other !is Route) return false

            if (route != other.route) return false
            if (inclusive != other.inclusive) return false
            if (saveState != other.saveState) return false

            return true
        }

        override fun hashCode(): Int {
            var result = route.hashCode()
            result = 31 * result + inclusive.hashCode()
            result = 31 * result + saveState.hashCode()
            return result
        }

        override fun toString(): String {
            return "Route(route=$route, inclusive=$inclusive, saveState=$saveState)"
        }

    }

    /**
     * Matches by the router's class rather than by one instance.
     */
    data class Class(
        val klass: KClass<out NavRouter>,
        val inclusive: Boolean,
        val saveState: Boolean
    ) : PopUpToTarget()
}
