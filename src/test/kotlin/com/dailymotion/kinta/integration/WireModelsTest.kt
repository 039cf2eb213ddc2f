/*
 * Checks the JSON shape of the internal gitlab, jira and appgallery wire models with
 * kotlinx.serialization's default Json. Decoding checks show which fields are read and that
 * unknown or missing keys throw. Encoding checks pin the exact output text, including key names
 * and order.
 */
package com.dailymotion.kinta.integration

import com.dailymotion.kinta.integration.appgallery.internal.AppInfoFilesBody
import com.dailymotion.kinta.integration.gitlab.internal.Branch
import com.dailymotion.kinta.integration.gitlab.internal.MergeRequest
import com.dailymotion.kinta.integration.gitlab.internal.MergeRequestBody
import com.dailymotion.kinta.integration.jira.internal.Issue
import com.dailymotion.kinta.integration.jira.internal.Issue.IssueFields
import com.dailymotion.kinta.integration.jira.internal.Transition
import com.dailymotion.kinta.integration.jira.internal.TransitionBody
import com.dailymotion.kinta.integration.jira.internal.TransitionResult
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlinx.serialization.SerializationException
import kotlinx.serialization.json.Json

class WireModelsTest {
  @Test
  fun gitlabModels() {
    assertEquals(listOf(Branch("main"), Branch("feature")),
        Json.decodeFromString<List<Branch>>("""[{"name": "main"}, {"name": "feature"}]"""))
    assertFailsWith<SerializationException> {
      // The default Json rejects unknown keys, so the extra merged field throws instead of being
      // ignored.
      Json.decodeFromString<List<Branch>>("""[{"name": "main", "merged": false}]""")
    }
    assertEquals(listOf(MergeRequest(3, "opened"), MergeRequest(4, "merged")),
        Json.decodeFromString<List<MergeRequest>>(
            """[{"iid": 3, "state": "opened"}, {"iid": 4, "state": "merged"}]"""))
    // Expects snake_case keys in constructor order, so renaming or reordering the properties
    // changes this string.
    assertEquals("""{"source_branch":"feature","target_branch":"main","title":"Add feature"}""",
        Json.encodeToString(MergeRequestBody("feature", "main", "Add feature")))
  }

  @Test
  fun jiraModels() {
    // This JSON fragment is shared by both issue decodes below; the second one leaves out status.
    val fields = """"components": [{"id": "10"}], "summary": "Crash on start""""
    assertEquals(
        Issue("1001", IssueFields(listOf(IssueFields.IssueComponent("10")), "Crash on start",
            IssueFields.IssueStatus("Done"))),
        Json.decodeFromString<Issue>("""{"id": "1001", "fields": {$fields, "status": {"name": "Done"}}}"""))
    assertFailsWith<SerializationException> {
      // Decoding without status throws, so status is a required field of IssueFields.
      Json.decodeFromString<Issue>("""{"id": "1001", "fields": {$fields}}""")
    }
    // to may be absent: the first transition decodes without it, and the second reads to.name into
    // IssueStatus.
    assertEquals(
        TransitionResult(listOf(Transition("11"), Transition("21", IssueFields.IssueStatus("Done")))),
        Json.decodeFromString<TransitionResult>(
            """{"transitions": [{"id": "11"}, {"id": "21", "to": {"name": "Done"}}]}"""))
    // The omitted to field does not appear in the output, since the default Json does not encode
    // default values.
    assertEquals("""{"transition":{"id":"21"}}""", Json.encodeToString(TransitionBody(Transition("21"))))
  }

  @Test
  fun appGalleryFilesBody() {
    val body = AppInfoFilesBody("5", listOf(AppInfoFilesBody.AppFileInfo("app.apk", "https://example.com/app.apk")))
    // fileType is sent as a string, and the file entries keep their camelCase keys.
    assertEquals("""{"fileType":"5","files":[{"fileName":"app.apk","fileDestUrl":"https://example.com/app.apk"}]}""",
        Json.encodeToString(body))
  }
}
