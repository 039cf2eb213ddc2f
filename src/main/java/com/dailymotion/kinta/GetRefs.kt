/*
 * Defines a GraphQL query that, for one repository picked by owner and name, fetches up to 100
 * branch refs under refs/heads/ and, for each ref, up to 100 associated pull requests with their
 * title, merged and closed flags, number and base ref name. A GetRefs instance supplies the query
 * text, its two variables and the request body to an Apollo client. Response JSON goes through
 * SimpleOperationResponseParser, which starts at the Data root and descends through each nested
 * class's companion invoke(reader). Each nested class pairs a RESPONSE_FIELDS array with a
 * marshaller that writes fields back by the same indexes, so reading and writing must agree on
 * that order.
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
import com.apollographql.apollo.api.internal.ResponseWriter
import com.apollographql.apollo.api.internal.SimpleOperationResponseParser
import java.io.IOException
import okio.Buffer
import okio.BufferedSource
import okio.ByteString

/**
 * Both constructor values become the $owner and $name query variables. Because this is a data
 * class, two instances with the same owner and name are equal and share a hash code.
 */
data class GetRefs(
  val owner: String,
  val name: String
) : Query<GetRefs.Data, GetRefs.Data, Operation.Variables> {
  /**
   * Returns the constant from the companion object, so every instance reports the same id whatever
   * its owner and name.
   */
  override fun operationId(): String = OPERATION_ID

  override fun queryDocument(): String = QUERY_DOCUMENT

  override fun name(): OperationName = OPERATION_NAME

  @Transient
  private val variables: Operation.Variables = object : Operation.Variables() {
    // These keys must match the $owner and $name declarations in QUERY_DOCUMENT and the
    // variableName entries in Data.RESPONSE_FIELDS. A fresh map is built on each call.
    override fun valueMap(): Map<String, Any?> {
      val result = mutableMapOf<String, Any?>()
      result["owner"] = owner
      result["name"] = name
      return result
    }

    // Writes the same two values as strings into the request body's variables object. Both are
    // non-null Kotlin Strings, so each is always written.
    override fun marshaller(): InputFieldMarshaller {
      return object : InputFieldMarshaller {
        override fun marshal(writer: InputFieldWriter) {
          writer.writeString("owner", owner)
          writer.writeString("name", name)
        }
      }
    }
  }

  override fun variables(): Operation.Variables = variables

  /**
   * Root of the parse: hands the top-level reader to the Data companion's invoke, which reads the
   * whole nested tree from there.
   */
  override fun responseFieldMapper(): ResponseFieldMapper<Data> = ResponseFieldMapper {
    Data(it)
  }

  /**
   * Returns the data unchanged, because the query's data type and its wrapped type are both Data.
   */
  override fun wrapData(data: Data?): Data? = data

  /**
   * Passes this operation to the parser so it can use responseFieldMapper and the field lists;
   * read errors surface as IOException.
   */
  @Throws(IOException::class)
  override fun parse(source: BufferedSource, scalarTypeAdapters: ScalarTypeAdapters): Response<Data> =
      SimpleOperationResponseParser.parse(source, this, scalarTypeAdapters)

  /**
   * Copies the bytes into a new okio Buffer and then takes the same path as the BufferedSource
   * overload.
   */
  @Throws(IOException::class)
  override fun parse(byteString: ByteString, scalarTypeAdapters: ScalarTypeAdapters): Response<Data> =
      parse(Buffer().write(byteString), scalarTypeAdapters)

  /**
   * Default adapters are enough because every scalar in this query is a built-in String, Boolean
   * or Int.
   */
  @Throws(IOException::class)
  override fun parse(source: BufferedSource): Response<Data> = parse(source, ScalarTypeAdapters.DEFAULT)

  @Throws(IOException::class)
  override fun parse(byteString: ByteString): Response<Data> = parse(byteString, ScalarTypeAdapters.DEFAULT)

  /**
   * Always includes the full query document and never asks for automatic persisted queries; only
   * the scalar adapters vary.
   */
  override fun composeRequestBody(scalarTypeAdapters: ScalarTypeAdapters): ByteString =
      OperationRequestBodyComposer.compose(
        operation = this,
        autoPersistQueries = false,
        withQueryDocument = true,
        scalarTypeAdapters = scalarTypeAdapters
      )

  override fun composeRequestBody(): ByteString =
      OperationRequestBodyComposer.compose(
        operation = this,
        autoPersistQueries = false,
        withQueryDocument = true,
        scalarTypeAdapters = ScalarTypeAdapters.DEFAULT
      )

  /**
   * The only overload that lets the caller choose persisted-query mode and whether the document
   * text is sent.
   */
  override fun composeRequestBody(
    autoPersistQueries: Boolean,
    withQueryDocument: Boolean,
    scalarTypeAdapters: ScalarTypeAdapters
  ): ByteString =
      OperationRequestBodyComposer.compose(
        operation = this,
        autoPersistQueries = autoPersistQueries,
        withQueryDocument = withQueryDocument,
        scalarTypeAdapters = scalarTypeAdapters
      )

  /**
   * Root of the response. repository may be null because its field is declared nullable (the true
   * argument below).
   */
  @Suppress("ArrayInDataClass")
  data class Data(val repository: Repository?) : Operation.Data {
    override fun marshaller(): ResponseFieldMarshaller {
      return object : ResponseFieldMarshaller {
        override fun marshal(writer: ResponseWriter) {
          // When repository is null, a null marshaller is passed, so the field is written as null
          // instead of skipping the write.
          writer.writeObject(RESPONSE_FIELDS[0], repository?.marshaller())
        }
      }
    }

    companion object {
      /**
       * The arguments are maps of kind Variable that name the operation variables rather than
       * holding literal values, so they follow whatever owner and name this instance carries.
       */
      private val RESPONSE_FIELDS: Array<ResponseField> = arrayOf(
          ResponseField.forObject("repository", "repository", mapOf<String, Any>(
              "owner" to mapOf(
                  "kind" to "Variable",
                  "variableName" to "owner"
              ),
              "name" to mapOf(
                  "kind" to "Variable",
                  "variableName" to "name"
              )
          ), true, null)
      )

      /**
       * Reads the single repository field; the lambda runs only for a present object and builds it
       * through Repository's companion invoke.
       */
      operator fun invoke(reader: ResponseReader): Data = Data(
        repository = reader.readObject<Repository>(RESPONSE_FIELDS[0]) {
          Repository(it)
        }
      )
    }
  }

  data class Repository(
    val __typename: String = "Repository",
    val refs: Refs?
  ) {
    fun marshaller(): ResponseFieldMarshaller {
      return object : ResponseFieldMarshaller {
        override fun marshal(writer: ResponseWriter) {
          writer.writeString(RESPONSE_FIELDS[0], __typename)
          writer.writeObject(RESPONSE_FIELDS[1], refs?.marshaller())
        }
      }
    }

    companion object {
      /**
       * The refPrefix and first arguments are literal constants and must stay in step with the
       * refs(...) arguments written in QUERY_DOCUMENT.
       */
      private val RESPONSE_FIELDS: Array<ResponseField> = arrayOf(
          ResponseField.forString("__typename", "__typename", null, false, null),
          ResponseField.forObject("refs", "refs", mapOf<String, Any>(
              "refPrefix" to "refs/heads/",
              "first" to "100"
          ), true, null)
      )

      /**
       * The !! on __typename throws a NullPointerException during parsing if the response leaves
       * out that non-null field.
       */
      operator fun invoke(reader: ResponseReader): Repository = Repository(
        __typename = reader.readString(RESPONSE_FIELDS[0])!!,
        refs = reader.readObject<Refs>(RESPONSE_FIELDS[1]) {
          Refs(it)
        }
      )
    }
  }

  data class Refs(
    val __typename: String = "RefConnection",
    val edges: List<Edge?>?
  ) {
    fun marshaller(): ResponseFieldMarshaller {
      return object : ResponseFieldMarshaller {
        override fun marshal(writer: ResponseWriter) {
          writer.writeString(RESPONSE_FIELDS[0], __typename)
          // A null edges list makes the lambda do nothing. A null item inside the list is written
          // as a null object.
          writer.writeList(RESPONSE_FIELDS[1], edges) { _value, listItemWriter ->
            _value?.forEach { _item ->
              listItemWriter.writeObject(_item?.marshaller())
            }
          }
        }
      }
    }

    companion object {
      private val RESPONSE_FIELDS: Array<ResponseField> = arrayOf(
          ResponseField.forString("__typename", "__typename", null, false, null),
          ResponseField.forList("edges", "edges", null, true, null)
      )

      /**
       * readList calls the lambda once per JSON array element, and each element is read as an Edge
       * object. The resulting list keeps the array's order and length.
       */
      operator fun invoke(reader: ResponseReader): Refs = Refs(
        __typename = reader.readString(RESPONSE_FIELDS[0])!!,
        edges = reader.readList<Edge>(RESPONSE_FIELDS[1]) { listItemReader ->
          listItemReader.readObject<Edge> {
            Edge(it)
          }
        }
      )
    }
  }

  data class Edge(
    val __typename: String = "RefEdge",
    val node: Node?
  ) {
    fun marshaller(): ResponseFieldMarshaller {
      return object : ResponseFieldMarshaller {
        override fun marshal(writer: ResponseWriter) {
          writer.writeString(RESPONSE_FIELDS[0], __typename)
          writer.writeObject(RESPONSE_FIELDS[1], node?.marshaller())
        }
      }
    }

    companion object {
      private val RESPONSE_FIELDS: Array<ResponseField> = arrayOf(
          ResponseField.forString("__typename", "__typename", null, false, null),
          ResponseField.forObject("node", "node", null, true, null)
      )

      /**
       * node is optional, so an edge whose node is null still parses, with node set to null.
       */
      operator fun invoke(reader: ResponseReader): Edge = Edge(
          __typename = reader.readString(RESPONSE_FIELDS[0])!!,
          node = reader.readObject<Node>(RESPONSE_FIELDS[1]) {
            Node(
                it
            )
          }
      )
    }
  }

  /**
   * Unlike the other object fields, associatedPullRequests is non-null, matching the false
   * nullability flag in its ResponseField.
   */
  data class Node(
    val __typename: String = "Ref",
    val name: String,
    val associatedPullRequests: AssociatedPullRequests
  ) {
    fun marshaller(): ResponseFieldMarshaller {
      return object : ResponseFieldMarshaller {
        override fun marshal(writer: ResponseWriter) {
          writer.writeString(RESPONSE_FIELDS[0], __typename)
          writer.writeString(RESPONSE_FIELDS[1], name)
          writer.writeObject(RESPONSE_FIELDS[2], associatedPullRequests.marshaller())
        }
      }
    }

    companion object {
      /**
       * first is sent as the literal "100", mirroring associatedPullRequests(first: 100) in the
       * query text; a branch with more pull requests returns only the first 100.
       */
      private val RESPONSE_FIELDS: Array<ResponseField> = arrayOf(
          ResponseField.forString("__typename", "__typename", null, false, null),
          ResponseField.forString("name", "name", null, false, null),
          ResponseField.forObject("associatedPullRequests", "associatedPullRequests", mapOf<String, Any>(
              "first" to "100"
          ), false, null)
      )

      /**
       * The trailing !! after readObject makes a null associatedPullRequests fail the whole parse
       * instead of yielding a Node.
       */
      operator fun invoke(reader: ResponseReader): Node = Node(
          __typename = reader.readString(RESPONSE_FIELDS[0])!!,
          name = reader.readString(RESPONSE_FIELDS[1])!!,
          associatedPullRequests = reader.readObject<AssociatedPullRequests>(RESPONSE_FIELDS[2]) {
            AssociatedPullRequests(
                it
            )
          }!!
      )
    }
  }

  data class AssociatedPullRequests(
    val __typename: String = "PullRequestConnection",
    val nodes: List<Node1?>?
  ) {
    /**
     * Uses the same list-writing pattern as Refs: a null list writes nothing per item, and null
     * entries are written as null.
     */
    fun marshaller(): ResponseFieldMarshaller {
      return object : ResponseFieldMarshaller {
        override fun marshal(writer: ResponseWriter) {
          writer.writeString(RESPONSE_FIELDS[0], __typename)
          writer.writeList(RESPONSE_FIELDS[1], nodes) { _value, listItemWriter ->
            _value?.forEach { _item ->
              listItemWriter.writeObject(_item?.marshaller())
            }
          }
        }
      }
    }

    companion object {
      private val RESPONSE_FIELDS: Array<ResponseField> = arrayOf(
          ResponseField.forString("__typename", "__typename", null, false, null),
          ResponseField.forList("nodes", "nodes", null, true, null)
      )

      operator fun invoke(reader: ResponseReader): AssociatedPullRequests =
          AssociatedPullRequests(
              __typename = reader.readString(RESPONSE_FIELDS[0])!!,
              nodes = reader.readList<Node1>(RESPONSE_FIELDS[1]) { listItemReader ->
                listItemReader.readObject<Node1> {
                  Node1(
                      it
                  )
                }
              }
          )
    }
  }

  /**
   * Holds one pull request. Every field except baseRef is non-null and read with !!.
   */
  data class Node1(
    val __typename: String = "PullRequest",
    val title: String,
    val merged: Boolean,
    val closed: Boolean,
    val number: Int,
    val baseRef: BaseRef?
  ) {
    fun marshaller(): ResponseFieldMarshaller {
      return object : ResponseFieldMarshaller {
        override fun marshal(writer: ResponseWriter) {
          writer.writeString(RESPONSE_FIELDS[0], __typename)
          writer.writeString(RESPONSE_FIELDS[1], title)
          writer.writeBoolean(RESPONSE_FIELDS[2], merged)
          writer.writeBoolean(RESPONSE_FIELDS[3], closed)
          writer.writeInt(RESPONSE_FIELDS[4], number)
          writer.writeObject(RESPONSE_FIELDS[5], baseRef?.marshaller())
        }
      }
    }

    companion object {
      private val RESPONSE_FIELDS: Array<ResponseField> = arrayOf(
          ResponseField.forString("__typename", "__typename", null, false, null),
          ResponseField.forString("title", "title", null, false, null),
          ResponseField.forBoolean("merged", "merged", null, false, null),
          ResponseField.forBoolean("closed", "closed", null, false, null),
          ResponseField.forInt("number", "number", null, false, null),
          ResponseField.forObject("baseRef", "baseRef", null, true, null)
      )

      /**
       * readBoolean and readInt return nullable boxed values. The !! unboxes them and throws if
       * the response holds JSON null for merged, closed or number.
       */
      operator fun invoke(reader: ResponseReader): Node1 = Node1(
          __typename = reader.readString(RESPONSE_FIELDS[0])!!,
          title = reader.readString(RESPONSE_FIELDS[1])!!,
          merged = reader.readBoolean(RESPONSE_FIELDS[2])!!,
          closed = reader.readBoolean(RESPONSE_FIELDS[3])!!,
          number = reader.readInt(RESPONSE_FIELDS[4])!!,
          baseRef = reader.readObject<BaseRef>(RESPONSE_FIELDS[5]) {
            // Runs only when baseRef is present in the response; a null baseRef is kept as null.
            BaseRef(
                it
            )
          }
      )
    }
  }

  data class BaseRef(
    val __typename: String = "Ref",
    val name: String
  ) {
    fun marshaller(): ResponseFieldMarshaller {
      return object : ResponseFieldMarshaller {
        override fun marshal(writer: ResponseWriter) {
          writer.writeString(RESPONSE_FIELDS[0], __typename)
          writer.writeString(RESPONSE_FIELDS[1], name)
        }
      }
    }

    companion object {
      private val RESPONSE_FIELDS: Array<ResponseField> = arrayOf(
          ResponseField.forString("__typename", "__typename", null, false, null),
          ResponseField.forString("name", "name", null, false, null)
      )

      /**
       * Both fields are required. A missing ref name throws here just as a missing __typename
       * does.
       */
      operator fun invoke(reader: ResponseReader): BaseRef = BaseRef(
          __typename = reader.readString(RESPONSE_FIELDS[0])!!,
          name = reader.readString(RESPONSE_FIELDS[1])!!
      )
    }
  }

  companion object {
    /**
     * A fixed identifier string returned by operationId(); it is not built from the query text at
     * run time.
     */
    const val OPERATION_ID: String = "f1f7494f1a3a7755eb88d4101a2256115c4f6b59c3603cd8a795733572efe3fa"

    /**
     * Inside this raw string, ${"$"} produces a literal dollar sign, because a bare $ followed by
     * a name would start a Kotlin string template. The minifier removes the indentation, and every
     * selected field here must have a matching entry in the RESPONSE_FIELDS of its class.
     */
    val QUERY_DOCUMENT: String = QueryDocumentMinifier.minify("""
        query GetRefs(${"$"}owner: String!, ${"$"}name: String!) {
          repository(owner: ${"$"}owner, name: ${"$"}name) {
            __typename
            refs(refPrefix: "refs/heads/", first: 100) {
              __typename
              edges {
                __typename
                node {
                  __typename
                  name
                  associatedPullRequests(first: 100) {
                    __typename
                    nodes {
                      __typename
                      title
                      merged
                      closed
                      number
                      baseRef {
                        __typename
                        name
                      }
                    }
                  }
                }
              }
            }
          }
        }
        """.trimIndent())

    /**
     * Supplies the name "GetRefs", which matches the operation name declared in QUERY_DOCUMENT.
     */
    val OPERATION_NAME: OperationName = object : OperationName {
      override fun name(): String = "GetRefs"
    }
  }
}
