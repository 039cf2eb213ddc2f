/*
 * Serializable body carrying one file type and a list of file names with their destination URLs.
 */
package com.dailymotion.kinta.integration.appgallery.internal

import kotlinx.serialization.Serializable

@Serializable
internal class AppInfoFilesBody(
  val fileType: String,
  val files: List<AppFileInfo>,
) {
  @Serializable
  internal class AppFileInfo(
    val fileName: String,
    val fileDestUrl: String,
  )
}
