package org.apache.spark.sql

import io.prophecy.libs.jsonrpc.Filters
import org.apache.spark.sql.prophecy.util.CommonUtils.now
import play.api.libs.json.{Json, OFormat}

import java.sql.Timestamp

package object executionmetrics {

  trait ExecutionMetricsEntity {
    def uid: String

    def fabric_uid: String

    def pipeline_uri: String

    def expired: Option[Boolean]

    def created_at: Option[Timestamp]

    def created_by: String
  }

  trait ExecutionMetricsDAO[A <: ExecutionMetricsEntity] {

    def getByID(
        id: String,
        filters: Filters,
        withExpired: Boolean = false
    ): A

    def getByIDs(ids: List[String], filters: Filters): List[A]

    def expire(id: String, filters: Filters): DataFrame

    // Falls back to the current time when no timestamp is given
    protected def timestampFromLong(time: Option[Long]): Timestamp = {
      // Timestamp takes milliseconds since the epoch, so a given time must be in milliseconds.
      new Timestamp(
        time.getOrElse(now)
      )
    }

  }

  case class ComponentRunsWithRunDates(
      componentRunsWithStatusAndInterims: Option[
        List[ComponentRunsWithStatusAndInterims]
      ] = None,
      runDates: Option[List[RunDates]] = None
  )

  case class UnavailableWorkflowJsonException(msg: String, cause: Throwable)
      extends Exception(msg, cause)

  /**
   * Classification uses case-sensitive suffix checks, so "Main.SCALA" is neither code nor config.
   */
  case class FileContent(path: String, content: String) {
    private def isScala: Boolean = FileContent.isScalaFile(path)

    private def isPython: Boolean = FileContent.isPythonFile(path)

    private def isConfigJson: Boolean = FileContent.isConfigFile(path)

    private def isCodeFile: Boolean = isScala || isPython

    def isCodeOrConfig: Boolean = isCodeFile || isConfigJson
  }

  object FileContent {
    def isScalaFile(path: String): Boolean = path.endsWith(".scala")

    def isPythonFile(path: String): Boolean = path.endsWith(".py")

    def isConfigFile(path: String): Boolean = path.endsWith(".json")

    private def isCodeFile(path: String): Boolean =
      isScalaFile(path) || isPythonFile(path)

    def isCodeOrConfig(path: String): Boolean =
      isCodeFile(path) || isConfigFile(path)

    /**
     * Matches anywhere in the path rather than only at the end, so any path containing either
     * marker counts. Both markers end in ".json", so such paths usually also pass isConfigFile.
     */
    def isWorkflowConfig(path: String): Boolean =
      path.contains(".prophecy/workflow.latest.json") || path.contains(
        ".prophecy/pipeline.json"
      )
  }

  case class InterimPath(subgraph: String, component: String, port: String)

  object InterimPath {
    implicit val format = Json.format[InterimPath]
  }

  object Config {
    implicit val format: OFormat[Config] = Json.format[Config]
    /**
     * Throws rather than returning an error: Json.parse on malformed text, and as[Config] when a
     * field has the wrong type. Absent fields become None.
     */
    def fromJs(js: String): Config = Json.parse(js).as[Config]
  }

  sealed case class Config(
      pipelineConfig: Option[String],
      runConfig: Option[String] = None
  )

}
