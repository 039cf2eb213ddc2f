/*
 * Checks that each pull request query sends its branch under its own variable name and parses the
 * shared PULL_REQUESTS response into the same two nodes.
 */
package com.dailymotion.kinta

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonObject
import okio.ByteString

/** Both queries read the same pull request connection; only the branch variable differs. */
class GetPullRequestTest {
  /**
   * Parses the body text as JSON and returns its variables object; the !! fails the test when the
   * body has no variables key.
   */
  private fun variables(body: ByteString) =
      Json.parseToJsonElement(body.utf8()).jsonObject["variables"]!!.jsonObject

  @Test
  fun withBaseSendsBaseRefNameAndParsesPullRequests() {
    val query = GetPullRequestWithBase("dailymotion", "kinta", "main")
    assertEquals(JsonPrimitive("main"), variables(query.composeRequestBody())["baseRefName"])
    // Node order follows the response array, and closed is read apart from merged, so #7 comes out
    // closed but not merged.
    assertEquals(
        listOf(GetPullRequestWithBase.Node(number = 7, title = "Fix crash", merged = false, closed = true),
            GetPullRequestWithBase.Node(number = 8, title = "Add docs", merged = false, closed = false)),
        query.parse(Responses.PULL_REQUESTS).data!!.repository!!.pullRequests.nodes)
  }

  @Test
  fun withHeadSendsHeadRefNameAndParsesPullRequests() {
    val query = GetPullRequestWithHead("dailymotion", "kinta", "feature")
    assertEquals(JsonPrimitive("feature"), variables(query.composeRequestBody())["headRefName"])
    assertEquals(
        listOf(GetPullRequestWithHead.Node(number = 7, title = "Fix crash", merged = false, closed = true),
            GetPullRequestWithHead.Node(number = 8, title = "Add docs", merged = false, closed = false)),
        query.parse(Responses.PULL_REQUESTS).data!!.repository!!.pullRequests.nodes)
  }
}
