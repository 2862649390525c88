/*
 * Carries a subgraph's identifiers, optional version, name, string content map and backend
 * language, with Play JSON conversion both ways.
 */
package io.prophecy.libs.core.workflow

import io.prophecy.libs.core.code.BackEndCodeLanguage
import play.api.libs.json._

case class SubgraphContent(
  projectId:   String,
  subgraphId:  String,
  version:     Option[String],
  name:        String,
  content:     Map[String, String],
  language:    BackEndCodeLanguage
)
object SubgraphContent {
  /**
   * The macro builds reads and writes from the case class fields, so BackEndCodeLanguage needs its
   * own implicit JSON format in scope.
   */
  implicit val format = Json.format[SubgraphContent]
}
