/*
 * Holds the issue data read from a serialized payload: its id, summary, status name and component
 * ids, with the same nesting as the payload.
 */
package com.dailymotion.kinta.integration.jira.internal

import kotlinx.serialization.Serializable

@Serializable
internal data class Issue(val id: String, val fields: IssueFields) {
  /**
   * None of these properties has a default, so decoding fails if any is missing.
   */
  @Serializable
  internal data class IssueFields(
      val components: List<IssueComponent>,
      val summary: String,
      val status: IssueStatus
  ) {
    @Serializable
    internal data class IssueComponent(val id: String)

    @Serializable
    internal data class IssueStatus(val name: String)
  }
}
