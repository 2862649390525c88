/*
 * Defines the library's exception types, each passing its message and optional cause to Exception;
 * a None cause becomes null.
 */
package io.prophecy.libs

import org.apache.spark.sql.AnalysisException

class ProphecyLibsException(message: String, cause: Option[Throwable]) extends Exception(message, cause.orNull)

case class ExecutionMetricsException(message: String, cause: Option[Throwable] = None) extends ProphecyLibsException(message, cause)

case class PySparkException(className: String, message: String, trace: String, cause: Option[Throwable]) extends ProphecyLibsException(s"${className}: ${message}", cause)

case class ProphecySparkAnalysisException(gemName: Option[String], e: AnalysisException)
  extends ProphecyLibsException(ProphecySparkAnalysisException.getMessage(gemName, e), Some(e))

object ProphecySparkAnalysisException {
  /**
   * Prefixes the analysis error with the gem name when one is given, so Some("Join") gives "Gem
   * Join Failed: ..."; otherwise the message passes through unchanged.
   */
  def getMessage(gemName: Option[String], e: AnalysisException): String = {
    gemName match {
      case Some(value) => s"Gem ${value} Failed: ${e.getMessage()}"
      case None => e.getMessage()
    }
  }
}
