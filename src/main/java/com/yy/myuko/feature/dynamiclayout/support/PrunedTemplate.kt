package com.yy.myuko.feature.dynamiclayout.support

import com.yy.myuko.feature.dynamiclayout.models.ComponentNode

/**
 * Result of [pruneTemplate].
 *
 * [root] is the tree with invalid child subtrees removed, or null when the
 * root itself is invalid. [skipped] collects the problems of removed subtrees,
 * and [fatal] carries the root-level problem.
 */
data class PrunedTemplate(
    val root: ComponentNode?,
    val skipped: List<TemplateProblem>,
    val fatal: TemplateProblem?,
)
