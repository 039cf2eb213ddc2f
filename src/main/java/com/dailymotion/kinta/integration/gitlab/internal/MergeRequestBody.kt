/*
 * Serializable source branch, target branch and title; the snake_case property names are the
 * serialized keys.
 */
package com.dailymotion.kinta.integration.gitlab.internal

import kotlinx.serialization.Serializable

@Serializable
internal data class MergeRequestBody(
    val source_branch: String,
    val target_branch: String,
    val title: String,
)
