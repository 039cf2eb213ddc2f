/*
 * Holds the serialized transitions list, which is required because it has no default.
 */
package com.dailymotion.kinta.integration.jira.internal

import kotlinx.serialization.Serializable

@Serializable
internal data class TransitionResult(
    val transitions: List<Transition>
)
