/*
 * Describes one GraphQL query that looks up a repository by owner and name and lists the pull
 * requests whose head branch has a given name, with each one's number, title and merged and closed
 * flags. The query class gives the Apollo runtime its variables, minified query text and operation
 * identity, and composeRequestBody turns them into a request body. On the way back, parse hands
 * the response to SimpleOperationResponseParser, which goes through responseFieldMapper into Data,
 * Repository, PullRequests and Node in nesting order. Each nested type keeps a RESPONSE_FIELDS
 * array whose slots are shared by its reader and its marshaller.
 */
package com.dailymotion.kinta

import com.apollographql.apollo.api.Operation
import com.apollographql.apollo.api.OperationName
import com.apollographql.apollo.api.Query
import com.apollographql.apollo.api.Response
import com.apollographql.apollo.api.ResponseField
import com.apollographql.apollo.api.ScalarTypeAdapters
import com.apollographql.apollo.api.internal.InputFieldMarshaller
import com.apollographql.apollo.api.internal.InputFieldWriter
import com.apollographql.apollo.api.internal.OperationRequestBodyComposer
import com.apollographql.apollo.api.internal.QueryDocumentMinifier
import com.apollographql.apollo.api.internal.ResponseFieldMapper
import com.apollographql.apollo.api.internal.ResponseFieldMarshaller
import com.apollographql.apollo.api.internal.ResponseReader
import com.apollographql.apollo.api.internal.SimpleOperationResponseParser
import okio.Buffer
import okio.BufferedSource
import okio.ByteString

@Suppress("NAME_SHADOWING", "UNUSED_ANONYMOUS_PARAMETER", "LocalVariableName",
    "RemoveExplicitTypeArguments", "NestedLambdaShadowedImplicitParameter", "PropertyName",
    "RemoveRedundantQualifierName", "UNCHECKED_CAST")
/**
 * The three constructor values are the query's required String variables; as a data class, two
 * queries with the same owner, name and headRefName compare equal.
 */
data class GetPullRequestWithHead(
  val owner: String,
  val name: String,
  val headRefName: String
) : Query<GetPullRequestWithHead.Data, GetPullRequestWithHead.Data, Operation.Variables> {
  /**
   * Marked transient so Java serialization skips this anonymous object; it reads the outer
   * properties each time it is used.
   */
  @Transient
  private val variables: Operation.Variables = object : Operation.Variables() {
    // Builds a fresh map on every call, keyed by the same names the query text declares as
    // variables, so a renamed key would no longer match its variable.
    override fun valueMap(): Map<String, Any?> = mutableMapOf<String, Any?>().apply {
      put("owner", owner)
      put("name", name)
      put("headRefName", headRefName)
    }

    // Writes the same three values as strings, in the order owner, name, headRefName, for the
    // request body.
    override fun marshaller(): InputFieldMarshaller {
      return object : InputFieldMarshaller {
        override fun marshal(writer: InputFieldWriter) {
          writer.writeString("owner", owner)
          writer.writeString("name", name)
          writer.writeString("headRefName", headRefName)
        }
      }
    }
  }

  override fun operationId(): String = OPERATION_ID

  override fun queryDocument(): String = QUERY_DOCUMENT

  /**
   * Data needs no wrapping here, so the parsed value is returned as is, null included.
   */
  override fun wrapData(data: Data?): Data? = data

  override fun variables(): Operation.Variables = variables

  override fun name(): OperationName = OPERATION_NAME

  /**
   * The root of response mapping: the parser calls this mapper, which reads the top level into
   * Data and from there each nested type.
   */
  override fun responseFieldMapper(): ResponseFieldMapper<Data> {
    return ResponseFieldMapper<Data> { responseReader ->
      Data.invoke(responseReader)
    }
  }

  override fun parse(
    source: BufferedSource,
    scalarTypeAdapters: ScalarTypeAdapters
  ): Response<Data> = SimpleOperationResponseParser.parse(source, this, scalarTypeAdapters)

  /**
   * Copies the bytes into an okio Buffer so the BufferedSource overload above does the actual
   * parsing.
   */
  override fun parse(
    byteString: ByteString,
    scalarTypeAdapters: ScalarTypeAdapters
  ): Response<Data> = parse(Buffer().apply { write(byteString) }, scalarTypeAdapters)

  /**
   * The overloads without adapters fall back to ScalarTypeAdapters.DEFAULT.
   */
  override fun parse(source: BufferedSource): Response<Data> = parse(source,
      ScalarTypeAdapters.DEFAULT)

  override fun parse(byteString: ByteString): Response<Data> = parse(byteString,
      ScalarTypeAdapters.DEFAULT)

  /**
   * Defaults to sending the full query text and no persisted-query hash, using the given scalar
   * adapters.
   */
  override fun composeRequestBody(scalarTypeAdapters: ScalarTypeAdapters): ByteString =
      OperationRequestBodyComposer.compose(
    operation = this@GetPullRequestWithHead,
    autoPersistQueries = false,
    withQueryDocument = true,
    scalarTypeAdapters = scalarTypeAdapters
  )

  override fun composeRequestBody(): ByteString = OperationRequestBodyComposer.compose(
    operation = this@GetPullRequestWithHead,
    autoPersistQueries = false,
    withQueryDocument = true,
    scalarTypeAdapters = ScalarTypeAdapters.DEFAULT
  )

  /**
   * The only overload that lets the caller choose automatic persisted queries or leave out the
   * query document.
   */
  override fun composeRequestBody(
    autoPersistQueries: Boolean,
    withQueryDocument: Boolean,
    scalarTypeAdapters: ScalarTypeAdapters
  ): ByteString = OperationRequestBodyComposer.compose(
    operation = this@GetPullRequestWithHead,
    autoPersistQueries = autoPersistQueries,
    withQueryDocument = withQueryDocument,
    scalarTypeAdapters = scalarTypeAdapters
  )

  /**
   * repository is nullable because its field is declared optional, so a lookup that finds nothing
   * gives Data(repository = null) rather than an error.
   */
  data class Data(
    val repository: Repository?
  ) : Operation.Data {
    override fun marshaller(): ResponseFieldMarshaller {
      return ResponseFieldMarshaller { writer ->
        writer.writeObject(RESPONSE_FIELDS[0], repository?.marshaller())
      }
    }

    companion object {
      /**
       * The argument map binds owner and name to query variables by name; the Variable kind tells
       * the runtime to look them up in valueMap instead of taking the text literally.
       */
      private val RESPONSE_FIELDS: Array<ResponseField> = arrayOf(
          ResponseField.forObject("repository", "repository", mapOf<String, Any?>(
              "owner" to mapOf<String, Any?>(
                  "kind" to "Variable",
                  "variableName" to "owner"
              ),
              "name" to mapOf<String, Any?>(
                  "kind" to "Variable",
                  "variableName" to "name"
              )
          ), true, null)
      )

      /**
       * readObject calls the lambda only for a present object, leaving a null repository as null.
       */
      operator fun invoke(reader: ResponseReader): Data {
        val repository = reader.readObject<Repository>(RESPONSE_FIELDS[0]) { reader ->
          Repository.invoke(reader)
        }
        return Data(
          repository = repository
        )
      }

      /**
       * Offers the same reading as invoke, wrapped as a ResponseFieldMapper object for callers
       * that need one.
       */
      fun Mapper(): ResponseFieldMapper<GetPullRequestWithHead.Data> {
        return object : ResponseFieldMapper<Data> {
          override fun map(responseReader: ResponseReader) =
              Data.invoke(responseReader)
        }
      }
    }
  }

  /**
   * __typename defaults to the schema type name, but invoke always overwrites it with the value
   * read from the response.
   */
  data class Repository(
    val __typename: String = "Repository",
    val pullRequests: PullRequests
  ) {
    fun marshaller(): ResponseFieldMarshaller {
      return ResponseFieldMarshaller { writer ->
        writer.writeString(RESPONSE_FIELDS[0], __typename)
        // pullRequests is required, so its marshaller is called without a null check.
        writer.writeObject(RESPONSE_FIELDS[1], pullRequests.marshaller())
      }
    }

    companion object {
      /**
       * pullRequests takes headRefName from the variables and a literal first of 100, so only the
       * first 100 matching pull requests come back.
       */
      private val RESPONSE_FIELDS: Array<ResponseField> = arrayOf(
          ResponseField.forString("__typename", "__typename", null, false, null),
          ResponseField.forObject("pullRequests", "pullRequests", mapOf<String, Any?>(
              "headRefName" to mapOf<String, Any?>(
                  "kind" to "Variable",
                  "variableName" to "headRefName"
              ),
              "first" to "100"
          ), false, null)
      )

      operator fun invoke(reader: ResponseReader): Repository {
        // The field is declared not nullable; a missing value makes the not-null assertion throw a
        // NullPointerException instead of building a partial Repository.
        val __typename = reader.readString(RESPONSE_FIELDS[0])!!

        val pullRequests = reader.readObject<PullRequests>(RESPONSE_FIELDS[1]) { reader ->
          PullRequests.invoke(reader)
        }!!
        return Repository(
          __typename = __typename,
          pullRequests = pullRequests
        )
      }

      fun Mapper(): ResponseFieldMapper<GetPullRequestWithHead.Repository> {
        return object : ResponseFieldMapper<Repository> {
          override fun map(responseReader: ResponseReader) =
              Repository.invoke(responseReader)
        }
      }
    }
  }

  /**
   * Both the list and its entries may be null, matching the nullable nodes field.
   */
  data class PullRequests(
    val __typename: String = "PullRequestConnection",
    val nodes: List<Node?>?
  ) {
    fun marshaller(): ResponseFieldMarshaller {
      return ResponseFieldMarshaller { writer ->
        writer.writeString(RESPONSE_FIELDS[0], __typename)
        // Each list item is written as an object, with null entries passed on as null marshallers.
        writer.writeList(RESPONSE_FIELDS[1], nodes) { value, listItemWriter ->
          value?.forEach { value ->
            listItemWriter.writeObject(value?.marshaller())
          }
        }
      }
    }

    companion object {
      private val RESPONSE_FIELDS: Array<ResponseField> = arrayOf(
          ResponseField.forString("__typename", "__typename", null, false, null),
          ResponseField.forList("nodes", "nodes", null, true, null)
      )

      operator fun invoke(reader: ResponseReader): PullRequests {
        val __typename = reader.readString(RESPONSE_FIELDS[0])!!
        // Each list item is read as a nested object; with no nodes in the response the whole list
        // stays null.
        val nodes = reader.readList<Node>(RESPONSE_FIELDS[1]) { reader ->
          reader.readObject<Node> { reader ->
            Node.invoke(reader)
          }
        }
        return PullRequests(
          __typename = __typename,
          nodes = nodes
        )
      }

      fun Mapper(): ResponseFieldMapper<GetPullRequestWithHead.PullRequests> {
        return object : ResponseFieldMapper<PullRequests> {
          override fun map(responseReader: ResponseReader) =
              PullRequests.invoke(responseReader)
        }
      }
    }
  }

  /**
   * All four data fields are required, so a Node always carries a number, a title and both flags.
   */
  data class Node(
    val __typename: String = "PullRequest",
    val number: Int,
    val title: String,
    val merged: Boolean,
    val closed: Boolean
  ) {
    fun marshaller(): ResponseFieldMarshaller {
      return ResponseFieldMarshaller { writer ->
        writer.writeString(RESPONSE_FIELDS[0], __typename)
        writer.writeInt(RESPONSE_FIELDS[1], number)
        writer.writeString(RESPONSE_FIELDS[2], title)
        writer.writeBoolean(RESPONSE_FIELDS[3], merged)
        writer.writeBoolean(RESPONSE_FIELDS[4], closed)
      }
    }

    companion object {
      /**
       * Slot order here must match both invoke and marshaller; for example index 3 is merged and
       * index 4 is closed, so swapping entries would swap those flags.
       */
      private val RESPONSE_FIELDS: Array<ResponseField> = arrayOf(
          ResponseField.forString("__typename", "__typename", null, false, null),
          ResponseField.forInt("number", "number", null, false, null),
          ResponseField.forString("title", "title", null, false, null),
          ResponseField.forBoolean("merged", "merged", null, false, null),
          ResponseField.forBoolean("closed", "closed", null, false, null)
      )

      /**
       * Every field is asserted not null, so one missing value fails the whole response parse.
       */
      operator fun invoke(reader: ResponseReader): Node {
        val __typename = reader.readString(RESPONSE_FIELDS[0])!!
        val number = reader.readInt(RESPONSE_FIELDS[1])!!
        val title = reader.readString(RESPONSE_FIELDS[2])!!
        val merged = reader.readBoolean(RESPONSE_FIELDS[3])!!
        val closed = reader.readBoolean(RESPONSE_FIELDS[4])!!
        return Node(
          __typename = __typename,
          number = number,
          title = title,
          merged = merged,
          closed = closed
        )
      }

      fun Mapper(): ResponseFieldMapper<GetPullRequestWithHead.Node> {
        return object : ResponseFieldMapper<Node> {
          override fun map(responseReader: ResponseReader) = Node.invoke(responseReader)
        }
      }
    }
  }

  companion object {
    /**
     * Returned by operationId as this query's fixed identifier.
     */
    const val OPERATION_ID: String =
        "4bab505a640202c7dc3739ed8127b07b6c9cb47be72438fa1ba2a83ca7172bf4"

    /**
     * trimMargin strips the leading bars, and each ${'$'} yields a literal dollar sign so the
     * variable markers are not taken as Kotlin templates; the result is then minified once for
     * every instance.
     */
    val QUERY_DOCUMENT: String = QueryDocumentMinifier
        .minify(
        """
        |query GetPullRequestWithHead(${'$'}owner: String!, ${'$'}name: String!, ${'$'}headRefName: String!) {
        |  repository(owner: ${'$'}owner, name: ${'$'}name) {
        |    __typename
        |    pullRequests(headRefName: ${'$'}headRefName, first: 100) {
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
     * Returned by name() so the runtime can identify this operation by name.
     */
    val OPERATION_NAME: OperationName = object : OperationName {
      override fun name(): String = "GetPullRequestWithHead"
    }
  }
}
