/*
 * Serializable merge request iid and state; both are required when decoding.
 */
package com.dailymotion.kinta.integration.gitlab.internal

import kotlinx.serialization.Serializable

@Serializable
internal data class MergeRequest(
    val iid: Int,
    val state: String,
)
