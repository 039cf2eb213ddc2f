/*
 * A serializable transition holding its id and an optional target status, which is null when
 * absent.
 */
package com.dailymotion.kinta.integration.jira.internal

import kotlinx.serialization.Serializable

@Serializable
internal data class Transition(
    val id: String,
    val to: Issue.IssueFields.IssueStatus? = null
)
