/*
 * Holds one task row's display text and button state: reward lines, description, label, an
 * optional compact label, and flags for styling and clickability.
 */
package com.yy.myuko.shared.presentation.screen.welfare

data class TaskRowUi(
    private val rewardText: String,
    val rewardTexts: List<String>,
    val descriptionText: String,
    val buttonLabel: String,
    val buttonSubdued: Boolean,
    val buttonClickable: Boolean,
    val opensSignInDouble: Boolean,
    val buttonCompactLabel: String?,
)
