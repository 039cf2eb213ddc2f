/*
 * Wraps one Transition under a transition field, so it serializes as a nested object.
 */
package com.dailymotion.kinta.integration.jira.internal

import kotlinx.serialization.Serializable

@Serializable
internal data class TransitionBody(
    val transition: Transition
)
