/*
 * Serializable holder of one branch name, read from key name.
 */
package com.dailymotion.kinta.integration.gitlab.internal

import kotlinx.serialization.Serializable

@Serializable
internal data class Branch(
    val name: String
)
