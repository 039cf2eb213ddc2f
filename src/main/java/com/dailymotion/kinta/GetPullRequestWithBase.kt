/*
 * Defines a GraphQL query that asks one repository, chosen by owner and name, for up to 100 pull
 * requests whose base branch is baseRefName, with each one's number, title and merged and closed
 * flags. The query object supplies its variables, document text, id and name to Apollo's request
 * composer, and parses responses through SimpleOperationResponseParser, which starts reading at
 * responseFieldMapper. Reading then descends from Data to Repository to PullRequests to a list of
 * Node, and each level's marshaller writes the same fields back in the same order. In every nested
 * class, the RESPONSE_FIELDS indices must match the reads and writes that use them.
 */
package com.dailymotion.kinta

import com.apollographql.apollo.api.Operation
import com.apollographql.apollo.api.OperationName
import com.apollographql.apollo.api.Query
import com.apollographql.apollo.api.Response
import com.apollographql.apollo.api.ResponseField
import com.apollographql.apollo.api.ScalarTypeAdapters
import com.apollographql.apollo.api.internal.InputFieldMarshaller
import com.apollographql.apollo.api.internal.OperationRequestBodyComposer
import com.apollographql.apollo.api.internal.QueryDocumentMinifier
import com.apollographql.apollo.api.internal.ResponseFieldMapper
import com.apollographql.apollo.api.internal.ResponseFieldMarshaller
import com.apollographql.apollo.api.internal.ResponseReader
import com.apollographql.apollo.api.internal.SimpleOperationResponseParser
import okio.Buffer
import okio.BufferedSource
import okio.ByteString

/**
 * The three constructor values feed both valueMap and the variables marshaller; as a data class,
 * two queries with equal values compare equal.
 */
data class GetPullRequestWithBase(
  val owner: String,
  val name: String,
  val baseRefName: String
) : Query<GetPullRequestWithBase.Data, GetPullRequestWithBase.Data, Operation.Variables> {
  /**
   * Being transient, the JVM field is left out of Java serialization.
   */
  @Transient
  private val variables: Operation.Variables = object : Operation.Variables() {
    // Keys must match the $owner, $name and $baseRefName variables declared in QUERY_DOCUMENT and
    // the variableName entries in the field argument maps.
    override fun valueMap(): Map<String, Any> = mapOf(
      "owner" to owner,
      "name" to name,
      "baseRefName" to baseRefName
    )

    // All three values are written as strings because the query declares each variable as a
    // non-null String.
    override fun marshaller(): InputFieldMarshaller = InputFieldMarshaller { writer ->
      writer.writeString("owner", owner)

      writer.writeString("name", name)

      writer.writeString("baseRefName", baseRefName)
    }
  }

  override fun operationId(): String = OPERATION_ID

  override fun queryDocument(): String = QUERY_DOCUMENT

  /**
   * Both of the query's data type parameters are Data, so the parsed data is returned unchanged.
   */
  override fun wrapData(data: Data?): Data? = data

  override fun variables(): Operation.Variables = variables

  override fun name(): OperationName = OPERATION_NAME

  override fun responseFieldMapper(): ResponseFieldMapper<Data> = ResponseFieldMapper { responseReader ->
    Data(responseReader)
  }

  /**
   * The parser reads the JSON body and calls responseFieldMapper, so Data(reader) is the root of
   * every parsed result.
   */
  override fun parse(source: BufferedSource, scalarTypeAdapters: ScalarTypeAdapters): Response<Data> {
    return SimpleOperationResponseParser.parse(source, this, scalarTypeAdapters)
  }

  override fun parse(byteString: ByteString, scalarTypeAdapters: ScalarTypeAdapters): Response<Data> {
    // Wraps the bytes in a new okio Buffer so this overload reuses the source-based parsing path.
    return parse(Buffer().write(byteString), scalarTypeAdapters)
  }

  override fun parse(source: BufferedSource): Response<Data> {
    // The query reads only the built-in String, Int and Boolean scalars, so the default adapters
    // are enough.
    return parse(source, ScalarTypeAdapters.DEFAULT)
  }

  override fun parse(byteString: ByteString): Response<Data> {
    return parse(byteString, ScalarTypeAdapters.DEFAULT)
  }

  /**
   * Always embeds the full query document and turns off automatic persisted queries; the
   * three-argument overload lets the caller choose both.
   */
  override fun composeRequestBody(scalarTypeAdapters: ScalarTypeAdapters): ByteString {
    return OperationRequestBodyComposer.compose(
      operation = this,
      autoPersistQueries = false,
      withQueryDocument = true,
      scalarTypeAdapters = scalarTypeAdapters
    )
  }

  override fun composeRequestBody(): ByteString {
    return OperationRequestBodyComposer.compose(
      operation = this,
      autoPersistQueries = false,
      withQueryDocument = true,
      scalarTypeAdapters = ScalarTypeAdapters.DEFAULT
    )
  }

  override fun composeRequestBody(
    autoPersistQueries: Boolean,
    withQueryDocument: Boolean,
    scalarTypeAdapters: ScalarTypeAdapters
  ): ByteString {
    return OperationRequestBodyComposer.compose(
      operation = this,
      autoPersistQueries = autoPersistQueries,
      withQueryDocument = withQueryDocument,
      scalarTypeAdapters = scalarTypeAdapters
    )
  }

  data class Repository(val __typename: String = "Repository",
                   val pullRequests: PullRequests) {
    fun marshaller(): ResponseFieldMarshaller = ResponseFieldMarshaller { writer ->
      writer.writeString(RESPONSE_FIELDS[0], __typename)
      writer.writeObject(RESPONSE_FIELDS[1], pullRequests.marshaller())
    }

    companion object {
      /**
       * In the arguments map, baseRefName names a variable that is resolved from valueMap, while
       * first is the literal "100" that matches the document; false marks the field as non-null.
       */
      private val RESPONSE_FIELDS: Array<ResponseField> = arrayOf(
        ResponseField.forString("__typename", "__typename", null, false, null),
          ResponseField.forObject("pullRequests", "pullRequests", mapOf<String, Any>(
          "baseRefName" to mapOf<String, Any>(
            "kind" to "Variable",
              "variableName" to "baseRefName"),
          "first" to "100"), false, null)
      )

      operator fun invoke(reader: ResponseReader): Repository = reader.run {
        // The !! throws if the response omits or nulls this field, so the whole Repository read
        // fails instead of yielding partial data.
        val __typename = readString(RESPONSE_FIELDS[0])!!
        val pullRequests = readObject<PullRequests>(RESPONSE_FIELDS[1]) { reader ->
          PullRequests(reader)
        }!!

        Repository(
          __typename = __typename,
          pullRequests = pullRequests
        )
      }

      fun Mapper(): ResponseFieldMapper<Repository> = ResponseFieldMapper { responseReader ->
        invoke(responseReader)
      }
    }
  }

  /**
   * The repository field is declared nullable (true in its ResponseField), so a null value here is
   * valid and parsing goes on.
   */
  data class Data(val repository: Repository?) : Operation.Data {
    override fun marshaller(): ResponseFieldMarshaller = ResponseFieldMarshaller { writer ->
      writer.writeObject(RESPONSE_FIELDS[0], repository?.marshaller())
    }

    companion object {
      private val RESPONSE_FIELDS: Array<ResponseField> = arrayOf(
          ResponseField.forObject("repository", "repository", mapOf<String, Any>(
          "owner" to mapOf<String, Any>(
            "kind" to "Variable",
              "variableName" to "owner"),
          "name" to mapOf<String, Any>(
            "kind" to "Variable",
              "variableName" to "name")), true, null)
      )

      operator fun invoke(reader: ResponseReader): Data = reader.run {
        // Unlike the nested reads, this one has no !!, in line with the field's nullable
        // declaration.
        val repository = readObject<Repository>(RESPONSE_FIELDS[0]) { reader ->
          Repository(reader)
        }

        Data(
          repository = repository
        )
      }

      fun Mapper(): ResponseFieldMapper<Data> = ResponseFieldMapper { responseReader ->
        invoke(responseReader)
      }
    }
  }

  data class PullRequests(val __typename: String = "PullRequestConnection",
                     val nodes: List<Node?>?) {
    fun marshaller(): ResponseFieldMarshaller = ResponseFieldMarshaller { writer ->
      writer.writeString(RESPONSE_FIELDS[0], __typename)
      // Writes the list item by item; a null Node is written as a null object, keeping list
      // positions intact.
      writer.writeList(RESPONSE_FIELDS[1], nodes) { value, listItemWriter ->
        value?.forEach { listItemWriter.writeObject(it?.marshaller()) }
      }
    }

    companion object {
      private val RESPONSE_FIELDS: Array<ResponseField> = arrayOf(
        ResponseField.forString("__typename", "__typename", null, false, null),
          ResponseField.forList("nodes", "nodes", null, true, null)
      )

      operator fun invoke(reader: ResponseReader): PullRequests = reader.run {
        val __typename = readString(RESPONSE_FIELDS[0])!!
        // readList calls the lambda once per element, and readObject returns a Node or null for
        // that element, so a response with three nodes gives a three-item list.
        val nodes = readList<Node>(RESPONSE_FIELDS[1]) { reader ->
          reader.readObject<Node> { reader ->
            Node(reader)
          }
        }

        PullRequests(
          __typename = __typename,
          nodes = nodes
        )
      }

      fun Mapper(): ResponseFieldMapper<PullRequests> = ResponseFieldMapper { responseReader ->
        invoke(responseReader)
      }
    }
  }

  data class Node(
    val __typename: String = "PullRequest",
    val number: Int,
    val title: String,
    val merged: Boolean,
    val closed: Boolean
  ) {
    fun marshaller(): ResponseFieldMarshaller = ResponseFieldMarshaller { writer ->
      writer.writeString(RESPONSE_FIELDS[0], __typename)
      writer.writeInt(RESPONSE_FIELDS[1], number)
      writer.writeString(RESPONSE_FIELDS[2], title)
      writer.writeBoolean(RESPONSE_FIELDS[3], merged)
      writer.writeBoolean(RESPONSE_FIELDS[4], closed)
    }

    companion object {
      /**
       * Indices 0 to 4 are used in this order by both invoke and marshaller; reordering the array
       * without updating both would read or write the wrong fields.
       */
      private val RESPONSE_FIELDS: Array<ResponseField> = arrayOf(
        ResponseField.forString("__typename", "__typename", null, false, null),
          ResponseField.forInt("number", "number", null, false, null),
          ResponseField.forString("title", "title", null, false, null),
          ResponseField.forBoolean("merged", "merged", null, false, null),
          ResponseField.forBoolean("closed", "closed", null, false, null)
      )

      /**
       * Each read is forced non-null; for example, an item with number 42 and merged true becomes
       * Node(number = 42, merged = true, ...), while a missing title throws.
       */
      operator fun invoke(reader: ResponseReader): Node = reader.run {
        val __typename = readString(RESPONSE_FIELDS[0])!!
        val number = readInt(RESPONSE_FIELDS[1])!!
        val title = readString(RESPONSE_FIELDS[2])!!
        val merged = readBoolean(RESPONSE_FIELDS[3])!!
        val closed = readBoolean(RESPONSE_FIELDS[4])!!

        Node(
          __typename = __typename,
          number = number,
          title = title,
          merged = merged,
          closed = closed
        )
      }

      fun Mapper(): ResponseFieldMapper<Node> = ResponseFieldMapper { responseReader ->
        invoke(responseReader)
      }
    }
  }

  companion object {
    /**
     * Returned by operationId() as this operation's fixed identifier.
     */
    const val OPERATION_ID: String = "0a515aa3d6f9d15356cac1df70f789442a534ef867f7f470789769b929453455"

    /**
     * ${'$'} puts a literal dollar sign into the raw string, where a bare $ would start a
     * template; trimMargin strips the | prefixes, and minify then compacts the whitespace.
     */
    val QUERY_DOCUMENT: String = QueryDocumentMinifier.minify(
      """
      |query GetPullRequestWithBase(${'$'}owner: String!, ${'$'}name: String!, ${'$'}baseRefName: String!) {
      |  repository(owner: ${'$'}owner, name: ${'$'}name) {
      |    __typename
      |    pullRequests(baseRefName: ${'$'}baseRefName, first: 100) {
      |      __typename
      |      nodes {
      |        __typename
      |        number
      |        title
      |        merged
      |        closed
      |      }
      |    }
      |  }
      |}
      """.trimMargin()
    )

    /**
     * Returned by name() to identify this operation as GetPullRequestWithBase.
     */
    val OPERATION_NAME: OperationName = object : OperationName {
      override fun name(): String = "GetPullRequestWithBase"
    }
  }
}
