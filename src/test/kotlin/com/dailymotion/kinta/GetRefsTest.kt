/*
 * Exercises GetRefs on both sides: the composed body's operation name, variables and query text,
 * and the parse of the REFS response and of a response whose repository is null with an error.
 */
package com.dailymotion.kinta

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonObject
import okio.ByteString.Companion.encodeUtf8

class GetRefsTest {
  private val query = GetRefs("dailymotion", "kinta")

  @Test
  fun composesBodyWithVariablesAndQuery() {
    val body = Json.parseToJsonElement(query.composeRequestBody().utf8()).jsonObject
    assertEquals(JsonPrimitive("GetRefs"), body["operationName"])
    // toMap compares the whole variables object, so any variable beyond owner and name would fail
    // this check.
    assertEquals(mapOf("owner" to JsonPrimitive("dailymotion"), "name" to JsonPrimitive("kinta")),
        body["variables"]!!.jsonObject.toMap())
    assertEquals(JsonPrimitive(GetRefs.QUERY_DOCUMENT), body["query"])
  }

  @Test
  fun parsesBranchesAndTheirPullRequests() {
    val response = query.parse(Responses.REFS)
    // Every level uses !!, so a null edge or node in the parsed data fails the test instead of
    // being skipped.
    val refs = response.data!!.repository!!.refs!!.edges!!.map { it!!.node!! }
    assertEquals(listOf("feature", "spike"), refs.map { it.name })
    assertEquals(
        listOf(GetRefs.Node1(title = "Add feature", merged = true, closed = true, number = 12,
            baseRef = GetRefs.BaseRef(name = "main"))),
        refs[0].associatedPullRequests.nodes)
    // An empty nodes array parses to an empty list, not null, for the ref without pull requests.
    assertEquals(emptyList(), refs[1].associatedPullRequests.nodes)
  }

  @Test
  fun parsesNullRepositoryWithItsError() {
    // data is present but holds a null repository, so the parse keeps data and carries the error
    // message next to it.
    val response = query.parse("""
      {"data": {"repository": null},
       "errors": [{"message": "Could not resolve to a Repository with the name 'dailymotion/kinta'."}]}
      """.encodeUtf8())
    assertNull(response.data!!.repository)
    assertEquals(listOf("Could not resolve to a Repository with the name 'dailymotion/kinta'."),
        response.errors!!.map { it.message })
  }
}
