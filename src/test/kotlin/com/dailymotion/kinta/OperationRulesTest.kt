/*
 * Checks rules that must hold for every operation in one list: the persisted-query body form, a
 * round trip through the marshaller, and a failed parse when a required field is absent.
 */
package com.dailymotion.kinta

import com.apollographql.apollo.api.Operation
import com.apollographql.apollo.api.ScalarTypeAdapters
import com.apollographql.apollo.api.toJson
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFails
import kotlin.test.assertFalse
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonObject
import okio.ByteString.Companion.encodeUtf8

class OperationRulesTest {
  /**
   * Each test loops over this list, so an added operation is covered by all three. The marshaller
   * test zips it with a response list that must keep the same order.
   */
  private val operations: List<Operation<*, *, *>> = listOf(
      GetRefs("dailymotion", "kinta"),
      GetPullRequestWithBase("dailymotion", "kinta", "main"),
      GetPullRequestWithHead("dailymotion", "kinta", "feature"))

  @Test
  fun persistedQueryBodyCarriesTheDocumentHashInsteadOfTheDocument() {
    for (operation in operations) {
      // With autoPersistQueries on and withQueryDocument off, the body must leave out the query
      // text and carry the hash under extensions.persistedQuery.
      val body = Json.parseToJsonElement(operation.composeRequestBody(
          autoPersistQueries = true, withQueryDocument = false,
          scalarTypeAdapters = ScalarTypeAdapters.DEFAULT).utf8()).jsonObject
      assertFalse("query" in body, operation.name().name())
      val persistedQuery = body["extensions"]!!.jsonObject["persistedQuery"]!!.jsonObject
      assertEquals(JsonPrimitive(operation.operationId()), persistedQuery["sha256Hash"])
      // operationId must equal the hex SHA-256 of the UTF-8 query document, so editing the
      // document without changing the id fails here.
      assertEquals(operation.queryDocument().encodeUtf8().sha256().hex(), operation.operationId(),
          operation.name().name())
    }
  }

  @Test
  fun marshallerWritesBackWhatParseRead() {
    val responses = listOf(Responses.REFS, Responses.PULL_REQUESTS, Responses.PULL_REQUESTS)
    for ((operation, response) in operations.zip(responses)) {
      // toJson writes the parsed data back through the operation's marshaller; parsing that JSON
      // again must yield equal data, so reading and writing agree field by field.
      val data = operation.parse(response).data as Operation.Data
      assertEquals(data, operation.parse(data.toJson().encodeUtf8()).data)
    }
  }

  @Test
  fun nodeMissingARequiredFieldFailsTheParse() {
    // Removing the second node's number, and below the spike ref's name, leaves a required field
    // absent, and the parse must throw instead of returning a value.
    val withoutNumber = Responses.PULL_REQUESTS.utf8().replace("\"number\": 8,", "").encodeUtf8()
    assertFails { GetPullRequestWithBase("dailymotion", "kinta", "main").parse(withoutNumber) }
    val withoutName = Responses.REFS.utf8().replace("\"name\": \"spike\",", "").encodeUtf8()
    assertFails { GetRefs("dailymotion", "kinta").parse(withoutName) }
  }
}
