/*
 * Holds an agreement's text as an ordered list of paragraph strings.
 */
package com.yy.myuko.shared.presentation.screen.agreement

data class AgreementBody(val paragraphs: List<String>)
