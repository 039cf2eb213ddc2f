/*
 * Holds two canned responses as UTF-8 bytes. REFS feeds GetRefs, and PULL_REQUESTS feeds both pull
 * request queries.
 */
package com.dailymotion.kinta

import okio.ByteString.Companion.encodeUtf8

/** GraphQL responses written by hand, shared by the query tests. */
object Responses {
  /**
   * One ref has a merged pull request and the spike ref has an empty nodes array for the
   * no-pull-request case. Tests cut "\"name\": \"spike\"," out by exact text, so spacing here must
   * stay as is.
   */
  val REFS = """
    {"data": {"repository": {"__typename": "Repository", "refs": {"__typename": "RefConnection", "edges": [
      {"__typename": "RefEdge", "node": {"__typename": "Ref", "name": "feature",
        "associatedPullRequests": {"__typename": "PullRequestConnection", "nodes": [
          {"__typename": "PullRequest", "title": "Add feature", "merged": true, "closed": true,
           "number": 12, "baseRef": {"__typename": "Ref", "name": "main"}}]}}},
      {"__typename": "RefEdge", "node": {"__typename": "Ref", "name": "spike",
        "associatedPullRequests": {"__typename": "PullRequestConnection", "nodes": []}}}]}}}}
    """.encodeUtf8()

  /**
   * Tests delete "\"number\": 8," by exact substring, so reformatting this text would silently
   * stop that edit from applying.
   */
  val PULL_REQUESTS = """
    {"data": {"repository": {"__typename": "Repository", "pullRequests": {
      "__typename": "PullRequestConnection", "nodes": [
        {"__typename": "PullRequest", "number": 7, "title": "Fix crash", "merged": false, "closed": true},
        {"__typename": "PullRequest", "number": 8, "title": "Add docs", "merged": false, "closed": false}]}}}}
    """.encodeUtf8()
}
