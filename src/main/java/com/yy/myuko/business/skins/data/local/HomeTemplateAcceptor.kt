package com.yy.myuko.business.skins.data.local

/** Whether this client can render a home template the server sent. */
fun interface HomeTemplateAcceptor {
    fun accepts(template: String): Boolean
}
