/*
 * Builds a GraphQL request body for one of three queries from command-line arguments and prints
 * it. It then parses a saved response file with the same query object and prints one line per
 * result. main picks the query from the first argument and checks the argument count against a
 * table. Each branch hands its lines and the response errors to report, and line formats each pull
 * request.
 */
package com.dailymotion.kinta.example

import com.apollographql.apollo.api.Error
import com.dailymotion.kinta.GetPullRequestWithBase
import com.dailymotion.kinta.GetPullRequestWithHead
import com.dailymotion.kinta.GetRefs
import java.io.File
import kotlin.system.exitProcess
import okio.ByteString.Companion.toByteString

/**
 * Composes a query's request body and parses a saved response with the same query object.
 * Sending the body to the GraphQL endpoint is the caller's part, left out here.
 */
fun main(args: Array<String>) {
  // The map gives the full argument count including the command word: refs OWNER NAME FILE is 4,
  // and base or head add BRANCH for 5. An unknown or missing first argument looks up null and
  // falls into the usage exit.
  val arity = mapOf("refs" to 4, "base" to 5, "head" to 5)[args.firstOrNull()]
  if (arity == null || args.size != arity) {
    System.err.println("usage: refs OWNER NAME RESPONSE_FILE | base|head OWNER NAME BRANCH RESPONSE_FILE")
    exitProcess(2)
  }
  // The response path is always the last argument, so this one read serves both arities.
  val response = File(args.last()).readBytes().toByteString()
  when (args[0]) {
    "refs" -> {
      val query = GetRefs(args[1], args[2])
      println(query.composeRequestBody().utf8())
      val parsed = query.parse(response)
      // Each ref becomes one line listing its pull requests joined by "; ", or "no pull request"
      // when none remain. Null edges, nodes and pull requests are dropped.
      report(parsed.errors, parsed.data?.repository?.let { repository ->
        repository.refs?.edges.orEmpty().mapNotNull { it?.node }.map { ref ->
          val pullRequests = ref.associatedPullRequests.nodes.orEmpty().filterNotNull()
          "${ref.name}: " + pullRequests.joinToString("; ") {
            "${line(it.number, it.title, it.merged, it.closed)} into ${it.baseRef?.name}"
          }.ifEmpty { "no pull request" }
        }
      })
    }
    "base" -> {
      val query = GetPullRequestWithBase(args[1], args[2], args[3])
      println(query.composeRequestBody().utf8())
      val parsed = query.parse(response)
      report(parsed.errors, parsed.data?.repository?.pullRequests?.nodes?.filterNotNull()
          ?.map { line(it.number, it.title, it.merged, it.closed) })
    }
    else -> {
      // else stands only for head, since the arity check already rejected every word but refs,
      // base and head.
      val query = GetPullRequestWithHead(args[1], args[2], args[3])
      println(query.composeRequestBody().utf8())
      val parsed = query.parse(response)
      report(parsed.errors, parsed.data?.repository?.pullRequests?.nodes?.filterNotNull()
          ?.map { line(it.number, it.title, it.merged, it.closed) })
    }
  }
}

/**
 * Merged is checked before closed, so a pull request that is both prints as merged, e.g. "#12 Add
 * feature (merged)".
 */
private fun line(number: Int, title: String, merged: Boolean, closed: Boolean): String =
    "#$number $title (${if (merged) "merged" else if (closed) "closed" else "open"})"

/** Prints the lines, or the response's error messages where nothing came back. */
private fun report(errors: List<Error>?, lines: List<String>?) {
  // Errors print only when lines is null, that is when data or a link on the path to it was null;
  // a non-null list, even an empty one, hides any errors.
  lines?.forEach(::println) ?: errors.orEmpty().forEach { println("error: ${it.message}") }
}
