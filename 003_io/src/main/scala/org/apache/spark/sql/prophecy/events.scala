/*
 * Defines the records that Prophecy code posts to Spark's listener bus as SparkListenerEvent
 * subclasses or serializes to JSON: interim data samples, job completion with an interim summary,
 * gem and pipeline progress, exceptions and job metadata. Most companions derive a play-json
 * OFormat by macro, so those case classes round-trip through JSON with their field names as keys.
 * Exceptions come in two shapes, camelCase SerializableException and snake_case
 * StoredSerializableException, which copy their fields into each other unchanged. InterimSummary
 * lists interim keys at four stages so its drop methods can tell at which stage keys went missing.
 */
package org.apache.spark.sql.prophecy

import io.prophecy.libs._
import io.prophecy.libs.core.interim.PartitionRowCount
import org.apache.spark.scheduler.SparkListenerEvent
import org.apache.spark.sql.event.PipelineStatus
import org.apache.spark.sql.executionmetrics.InMemoryStore.TimestampedOutput
import play.api.libs.json._

case class Quantile(quantile: Int, value: Double)

object Quantile {
  implicit val format: OFormat[Quantile] = Json.format[Quantile]
}

/**
 * min and max share the column's own data type, while mean and stddev use a separate stat type.
 * Every statistic is optional, so an absent stat is None rather than a sentinel value. No JSON
 * format is derived here, unlike the non-generic records below.
 */
case class FieldStat[FieldDataType, FieldStatType](
  field:   String,
  nulls:   Option[Long] = None,
  nonNulls: Option[Long] = None,
  min:     Option[FieldDataType] = None,
  max:     Option[FieldDataType] = None,
  mean:    Option[FieldStatType] = None,
  stddev:  Option[FieldStatType] = None
)
case class ProphecyInterimEvent(
                                 key:  InterimKey,
                                 jobId: String,
                                 totalRecords: Long,
                                 sampleJsonRows: List[String],
                                 schemaJson: String,
                                 numPartitions: Option[Int] = None,
                                 stats: Option[Seq[FieldStat[_, _]]],
                                 rowsPerPartition: Option[Seq[PartitionRowCount]] = None
) extends SparkListenerEvent {
  /**
   * Prints only the first sample row and the first field stat, and leaves out rowsPerPartition, so
   * log lines stay short even when the samples are large.
   */
  override def toString: String =
    s"ProphecyInterimEvent($key, $jobId, $totalRecords, ${sampleJsonRows.take(1).mkString(", ")}, $schemaJson, $numPartitions, ${stats.map(_.take(1).mkString(", "))})"
}

case class InterimSummary(
  appended: List[InterimKey],
  planned:  List[InterimKey],
  executed: List[InterimKey],
  found:    List[InterimKey]
) {
  /**
   * Each drop method keeps its earlier stage's list in order and removes the keys present in the
   * later stage, using a Set for membership. For example, appended [a,b,c] and planned [a,c] give
   * dropsInPlanning [b].
   */
  def dropsInPlanning:   List[InterimKey] = appended.filterNot(planned.toSet)
  def dropsInExecution:  List[InterimKey] = planned.filterNot(executed.toSet)
  /**
   * Compares the first stage with the third directly, so keys lost in either planning or execution
   * appear here. For example, appended [a,b,c], planned [a,c] and executed [a] give [b,c].
   */
  def dropsInPlanningAndExecution: List[InterimKey] = appended.filterNot(executed.toSet)
  def dropsInDiscovery:  List[InterimKey] = executed.filterNot(found.toSet)
}
object InterimSummary {
  implicit val format: OFormat[InterimSummary] = Json.format[InterimSummary]
}

case class ProphecyLibsExceptionEvent(className: String, message: String, trace: List[String]) extends SparkListenerEvent
object ProphecyLibsExceptionEvent {
  /**
   * Keeps the fully qualified class name and the raw getMessage result, whereas
   * SerializableException.fromThrowable uses the simple name and getNonNullMessage.
   */
  def apply(e: Throwable): ProphecyLibsExceptionEvent =
    ProphecyLibsExceptionEvent(e.getClass.getName, e.getMessage, e.getStackTraceLines)
  implicit val format: OFormat[ProphecyLibsExceptionEvent] = Json.format[ProphecyLibsExceptionEvent]
}

case class ProphecyJobCompleteEvent(
  session:   String,
  status:    String,
  result:    Option[String],
  error:     Option[ProphecyLibsExceptionEvent],
  interimSummary: Option[InterimSummary]
) extends SparkListenerEvent
object ProphecyJobCompleteEvent {
  /**
   * The status is fixed to PipelineStatus entry names. A success never carries an error, a failure
   * never carries a result, and both always include the interim summary.
   */
  def succeeded(session: String, interimSummary: InterimSummary): ProphecyJobCompleteEvent =
    ProphecyJobCompleteEvent(session, PipelineStatus.SUCCEEDED.entryName, None, None, Some(interimSummary))
  /**
   * Any result value is kept only as its toString text.
   */
  def succeeded(session: String, result: Any, interimSummary: InterimSummary): ProphecyJobCompleteEvent =
    ProphecyJobCompleteEvent(session, PipelineStatus.SUCCEEDED.entryName, Some(result.toString), None, Some(interimSummary))
  /**
   * Converts the Throwable with ProphecyLibsExceptionEvent.apply and then delegates to the
   * overload below.
   */
  def failed(session: String, error: Throwable, interimSummary: InterimSummary): ProphecyJobCompleteEvent =
    failed(session, ProphecyLibsExceptionEvent(error), interimSummary)
  def failed(session: String,
             error:   ProphecyLibsExceptionEvent,
             interimSummary: InterimSummary
            ): ProphecyJobCompleteEvent =
    ProphecyJobCompleteEvent(session, PipelineStatus.FAILED.entryName, None, Some(error), Some(interimSummary))
  implicit val format: OFormat[ProphecyJobCompleteEvent] = Json.format[ProphecyJobCompleteEvent]
}

/**
 * Its snake_case field names become the JSON keys through the derived format.
 * toSerializableException copies each field as is, time included.
 */
case class StoredSerializableException(
                                        exception_type: String,
                                        msg: String,
                                        cause_msg: String,
                                        stack_trace: String,
                                        time: Long
                                      ) {

  def toSerializableException: SerializableException =
    new SerializableException(
      exceptionType = exception_type,
      msg = msg,
      causeMsg = cause_msg,
      stackTrace = stack_trace,
      time = time
    )

}

object StoredSerializableException {
  implicit val format: OFormat[StoredSerializableException] = Json.format[StoredSerializableException]
}

case class SerializableException(
                                  exceptionType: String,
                                  msg: String,
                                  causeMsg: String,
                                  stackTrace: String,
                                  time: Long
                                ) {

  def toStoredSerializableException: StoredSerializableException =
    new StoredSerializableException(
      exception_type = exceptionType,
      msg = msg,
      cause_msg = causeMsg,
      stack_trace = stackTrace,
      time = time
    )

}

object SerializableException {

  /**
   * Stamps time with the current wall-clock milliseconds when the record is built. The generated
   * five-argument apply is still there for restoring a known time.
   */
  def apply(exceptionType: String, msg: String, causeMsg: String, stackTrace: String): SerializableException =
    SerializableException(exceptionType, msg, causeMsg, stackTrace, System.currentTimeMillis())

  /**
   * Records the class's simple name and the cause's message, or an empty string when there is no
   * cause. Stack frames are joined with newlines.
   */
  def fromThrowable(e: Throwable): SerializableException =
    SerializableException(
      e.getClass.getSimpleName,
      e.getNonNullMessage,
      Option(e.getCause).fold("")(_.getMessage),
      e.getStackTrace.mkString("\n")
    )

  implicit val format: OFormat[SerializableException] = Json.format[SerializableException]

}

/**
 * endTime, stdout, stderr and exception default to None, so a start event needs only session,
 * processId, taskState and startTime.
 */
case class ProphecyGemProgressEvent(session: String,
                                    processId: Option[String],
                                    taskState: String,
                                    startTime: Long,
                                    endTime: Option[Long] = None,
                                    stdout: Option[List[TimestampedOutput]] = None,
                                    stderr: Option[List[TimestampedOutput]] = None,
                                    exception: Option[SerializableException] = None)
  extends SparkListenerEvent

object ProphecyGemProgressEvent {
  implicit val format: OFormat[ProphecyGemProgressEvent] = Json.format[ProphecyGemProgressEvent]
  val gemProgressEventJsonField: String = "ProphecyGemProgressEvent"
}

/**
 * submissionTime has no default and must be given, even as None; the trailing fields default to
 * None as in the gem event.
 */
case class ProphecyPipelineProgressEvent(session: String,
                                         pipelineId: String,
                                         state: String,
                                         submissionTime: Option[Long],
                                         startTime: Long,
                                         endTime: Option[Long] = None,
                                         exception: Option[SerializableException] = None)
  extends SparkListenerEvent

object ProphecyPipelineProgressEvent {
  implicit val format: OFormat[ProphecyPipelineProgressEvent] = Json.format[ProphecyPipelineProgressEvent]
  val pipelineProgressEventJsonField: String = "ProphecyPipelineProgressEvent"
}

/** What a scheduled (job) run tells about itself when it starts. */
case class JobMetricsMetadata(uuid: Option[String],
                              jobURI: Option[String],
                              fabricId: Option[String],
                              timeStarted: Long,
                              isScheduledRun: Option[Boolean],
                              taskRunId: String,
                              pipelineUri: String,
                              userId: Option[String],
                              branch: Option[String],
                              prophecyUrl: Option[String],
                              expectedInterims: List[InterimKey],
                              pipelineConfig: Option[String]) {
  /**
   * Applies CommonUtils.truncate to the case class's generated toString, which lists every field
   * including expectedInterims and pipelineConfig.
   */
  def truncatedString(): String = org.apache.spark.sql.prophecy.util.CommonUtils.truncate(toString)
}
