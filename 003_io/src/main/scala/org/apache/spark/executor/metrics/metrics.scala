/*
 * Describes Spark task statistics as a fixed catalogue of named metrics. Each metric pairs display
 * metadata with a function that pulls one Long out of an AggregateSparkMetrics value.
 * AbstractMetric turns four constructor arguments into a MetricFormat and an extractor, and every
 * concrete metric is a case object inside one of eight MetricGroup objects. MetricGroup.Groups
 * lists those groups, so a caller can walk the groups and then their metrics, calling extract on
 * one aggregate for the values and reading format for the labels. Nothing here holds mutable
 * state, and each extractor only reads fields of the aggregate passed to it.
 */
package org.apache.spark.executor.metrics

import play.api.libs.json.Json
import play.api.libs.json.OFormat

/**
 * Display metadata for one metric. The unit is a plain String, filled from the shared unit values
 * (Milliseconds, Bytes, Records, Blocks, Tasks), so nothing limits it to those.
 */
case class MetricFormat(name: String, description: String, unit: String)
object MetricFormat {
  /**
   * The Play JSON macro derives both reading and writing, keyed by the field names name,
   * description and unit, so renaming a field changes the JSON shape.
   */
  implicit val format: OFormat[MetricFormat] = Json.format[MetricFormat]
}

/**
 * Sealed, so AbstractMetric in this file is the only direct subtype a match on Metric has to
 * handle.
 */
sealed trait Metric {
  val format: MetricFormat
  /**
   * Returns this metric's value for one aggregate in the unit named by format.unit, so nanosecond
   * counters are divided down before they are returned.
   */
  def extract(aggregateMetrics: AggregateSparkMetrics): Long
}

/**
 * Builds format once at construction and keeps the extractor, so each case object's metadata is
 * fixed for its lifetime. This class is not sealed, so metrics can also subclass it outside this
 * file.
 */
abstract class AbstractMetric(name: String, description: String, unit: String, extractor: AggregateSparkMetrics => Long) extends Metric {
  override val format: MetricFormat = MetricFormat(name, description, unit)
  override def extract(aggregateMetrics: AggregateSparkMetrics): Long = extractor(aggregateMetrics)
}

/**
 * A named bundle of metrics that are shown together. It is sealed, so the eight objects below are
 * all the groups there are.
 */
sealed trait MetricGroup {
  val name: String
  val metrics: Seq[Metric]
}

object MetricGroup {
  /**
   * Fixes the order in which groups are iterated, which differs from the order they are declared:
   * TaskRelatedMetrics comes fourth here. A new group object must also be appended here, or
   * callers walking Groups will not see it.
   */
  val Groups = Seq(ExecutorTimeMetrics, ExecutorMemoryMetrics, ExecutorSerdeMetrics, TaskRelatedMetrics,
    InputMetrics, OutputMetrics, ShuffleReadMetrics, ShuffleWriteMetrics)
}

object ExecutorTimeMetrics extends MetricGroup {

  override val name = "Time"

  /**
   * CPU time is divided by NANO_TO_MILLI to report milliseconds. The result must be a Long, so the
   * division is integral: any remainder is dropped, and a total below the divisor reports 0. The
   * run time below is returned as is, with no division.
   */
  case object ExecutorCPUTime extends AbstractMetric(
    name = "Executor CPU Time",
    description = "CPU time taken on the executors including time for fetching shuffle data.",
    unit = Milliseconds,
    extractor = x => x.taskMetrics.executorCpuTime / NANO_TO_MILLI)

  case object ExecutorRunTime extends AbstractMetric(
    name = "Executor Run Time",
    description = "Elapsed time on executors including time for fetching shuffle data.",
    unit = Milliseconds,
    extractor = x => x.taskMetrics.executorRunTime)

  override val metrics: Seq[Metric] = Seq(ExecutorCPUTime, ExecutorRunTime)
}

object ExecutorMemoryMetrics extends MetricGroup {

  override val name = "Memory"

  /**
   * In this group only GC time is a duration; the spill and peak memory metrics report Bytes.
   */
  case object JVMGCTime extends AbstractMetric(
    name = "JVM GC Time",
    description =  "Elapsed Time spent in Garbage Collection on JVM",
    unit = Milliseconds,
    extractor = x => x.taskMetrics.jvmGCTime)

  case object MemoryBytesSpilled extends AbstractMetric(
    name = "Memory Bytes Spilled",
    description = "In-Memory Bytes Spilled By Tasks",
    unit = Bytes,
    extractor = x => x.taskMetrics.memoryBytesSpilled)

  case object DiskBytesSpilled extends AbstractMetric(
    name = "Disk Bytes Spilled",
    description = "On-Disk Bytes Spilled By Tasks",
    unit = Bytes,
    extractor = x => x.taskMetrics.diskBytesSpilled)

  case object PeakExecutionMemory extends AbstractMetric(
    name = "Peak Execution Memory",
    description = "Peak memory used by internal data structures created during shuffles, aggregations and joins.",
    unit = Bytes,
    extractor = x => x.taskMetrics.peakExecutionMemory)

  override val metrics: Seq[Metric] = Seq(JVMGCTime, MemoryBytesSpilled, DiskBytesSpilled, PeakExecutionMemory)
}

object ExecutorSerdeMetrics extends MetricGroup {

  override val name = "SerDe"

  /**
   * Like executor CPU time, this counter is scaled by NANO_TO_MILLI with truncation, while the
   * ExecutorDeserializeTime next to it is read unscaled.
   */
  case object ExecutorDeserializeCPUTime extends AbstractMetric(
    name = "Executor Deserialize CPU Time",
    description = "CPU time taken on the executors to deserialize tasks.",
    unit = Milliseconds,
    extractor = x => x.taskMetrics.executorDeserializeCpuTime / NANO_TO_MILLI)

  case object ExecutorDeserializeTime extends AbstractMetric(
    name = "Executor Deserialize Time",
    description = "Elapsed time taken on the executors to deserialize tasks.",
    unit = Milliseconds,
    extractor = x => x.taskMetrics.executorDeserializeTime)

  case object ResultSerializationTime extends AbstractMetric(
    name = "Result Serialization Time",
    description = "Elapsed Time spent in Serializing Task Results",
    unit = Milliseconds,
    extractor = x => x.taskMetrics.resultSerializationTime)

  /**
   * Unlike the rest of this group, result size is reported in Bytes, not Milliseconds.
   */
  case object ResultSize extends AbstractMetric(
    name = "Result Size",
    description = "Bytes transmitted to Driver as Task Results",
    unit = Bytes,
    extractor = x => x.taskMetrics.resultSize)

  override val metrics: Seq[Metric] = Seq(ExecutorDeserializeCPUTime, ExecutorDeserializeTime, ResultSerializationTime, ResultSize)
}

/**
 * Here name is declared after the metrics. Case objects inside an object are initialized on first
 * reference, and none of them reads name, so this member order does not change the values built.
 */
object InputMetrics extends MetricGroup {

  case object InputBytesRead extends AbstractMetric(
    name = "Input Bytes Read",
    description = "Total Bytes Read As Input",
    unit = Bytes,
    extractor = x => x.taskMetrics.inputMetrics.bytesRead)

  case object InputRecordsRead extends AbstractMetric(
    name = "Input Records Read",
    description = "Total Records Read As Input",
    unit = Records,
    extractor = x => x.taskMetrics.inputMetrics.recordsRead)

  override val name = "Input"
  override val metrics: Seq[Metric] = Seq(InputBytesRead, InputRecordsRead)
}

object OutputMetrics extends MetricGroup {

  case object OutputBytesWritten extends AbstractMetric(
    name = "Output Bytes Written",
    description = "Total Bytes Written As Output",
    unit = Bytes,
    extractor = x => x.taskMetrics.outputMetrics.bytesWritten)

  case object OutputRecordsWritten extends AbstractMetric(
    name = "Output Records Written",
    description = "Total Records Written As Output",
    unit = Records,
    extractor = x => x.taskMetrics.outputMetrics.recordsWritten)

  override val name = "Output"
  override val metrics: Seq[Metric] = Seq(OutputBytesWritten, OutputRecordsWritten)
}

object ShuffleReadMetrics extends MetricGroup {

  override val name = "Shuffle Read"

  /**
   * Descriptions in this group interpolate the unit strings with s"...", so the displayed text
   * changes if Records, Blocks or Bytes change.
   */
  case object RecordsRead extends AbstractMetric(
    name = "Records Read",
    description = s"Number of $Records Read in shuffle operations",
    unit = Records,
    extractor = x => x.taskMetrics.shuffleReadMetrics.recordsRead)

  case object RemoteBlocksFetched extends AbstractMetric (
    name = "Remote Blocks Fetched",
    description = s"Number of Remote $Blocks fetched in shuffle operations",
    unit = Blocks,
    extractor = x => x.taskMetrics.shuffleReadMetrics.remoteBlocksFetched)

  case object LocalBlocksFetched extends AbstractMetric(
    name = "Local Blocks Fetched",
    description = s"Number of Local $Blocks fetched in shuffle operations",
    unit = Blocks,
    extractor = x => x.taskMetrics.shuffleReadMetrics.localBlocksFetched)

  /**
   * The total is read from its own field and not summed from the local and remote metrics above.
   * The three agree only as far as the aggregate that supplies them agrees.
   */
  case object TotalBlocksFetched extends AbstractMetric(
    name = "Total Blocks Fetched",
    description = s"Number of Total $Blocks fetched in shuffle operations",
    unit = Blocks,
    extractor = x => x.taskMetrics.shuffleReadMetrics.totalBlocksFetched)

  case object RemoteBytesReadToDisk extends AbstractMetric(
    name = "Remote Bytes Read To Disk",
    description = s"Number of Remote $Bytes read to disk in shuffle operations. Large $Blocks are fetched to disk in shuffle read operations, as opposed to being read into memory, which is the default behavior.",
    unit = Bytes,
    extractor = x => x.taskMetrics.shuffleReadMetrics.remoteBytesReadToDisk)

  case object RemoteBytesRead extends AbstractMetric(
    name = "Remote Bytes Read",
    description = s"Number of Remote $Bytes read in shuffle operations.",
    unit = Bytes,
    extractor = x => x.taskMetrics.shuffleReadMetrics.remoteBytesRead)

  case object LocalBytesRead extends AbstractMetric(
    name = "Local Bytes Read",
    description = s"Number of Local $Bytes read in shuffle operations.",
    unit = Bytes,
    extractor = x => x.taskMetrics.shuffleReadMetrics.localBytesRead)

  case object TotalBytesRead extends AbstractMetric(
    name = "Total Bytes Read",
    description = s"Number of Total $Bytes read in shuffle operations.",
    unit = Bytes,
    extractor = x => x.taskMetrics.shuffleReadMetrics.totalBytesRead)

  /**
   * Reported unscaled in Milliseconds, unlike WriteTime in the next group.
   */
  case object FetchWaitTime extends AbstractMetric(
    name = "Fetch Wait Time",
    description = s"Time the task spent waiting for remote shuffle $Blocks. This only includes the time blocking on shuffle input data.",
    unit = Milliseconds,
    extractor = x => x.taskMetrics.shuffleReadMetrics.fetchWaitTime)

  override val metrics: Seq[Metric] = Seq(RecordsRead, RemoteBlocksFetched, LocalBlocksFetched, TotalBlocksFetched, RemoteBytesReadToDisk, RemoteBytesRead, LocalBytesRead, TotalBytesRead, FetchWaitTime)
}

object ShuffleWriteMetrics extends MetricGroup {

  override val name = "Shuffle Write"

  case object BytesWritten extends AbstractMetric(
    name = "Bytes Written",
    description = "Number of Bytes Written in shuffle operations",
    unit = Bytes,
    extractor = x  => x.taskMetrics.shuffleWriteMetrics.bytesWritten)

  case object RecordsWritten extends AbstractMetric(
    name = "Records Written",
    description = "Number of Records Written in shuffle operations",
    unit = Records,
    extractor = x => x.taskMetrics.shuffleWriteMetrics.recordsWritten)

  /**
   * Write time is divided by NANO_TO_MILLI with the same integral truncation as the other scaled
   * timers.
   */
  case object WriteTime extends AbstractMetric(
    name = "Write Time",
    description = "Time spent blocking on writes to disk or buffer cache.",
    unit = Milliseconds,
    extractor = x => x.taskMetrics.shuffleWriteMetrics.writeTime / NANO_TO_MILLI)

  override val metrics: Seq[Metric] = Seq(BytesWritten, RecordsWritten, WriteTime)
}

object TaskRelatedMetrics extends MetricGroup {

  /**
   * Metrics in this group read top-level fields of the aggregate rather than its taskMetrics.
   */
  case object AggregateTaskTime extends AbstractMetric(
    name = "Aggregate Task Time",
    description = s"Aggregate Time taken for Running Tasks.",
    unit = Milliseconds,
    extractor = x => x.aggregateTaskTime)

  /**
   * The task counts use the Tasks unit. Their s-prefixed descriptions contain no placeholders, so
   * they come out as plain text.
   */
  case object Running extends AbstractMetric(
    name = "Running",
    description = s"Number of Running Tasks",
    unit = Tasks,
    extractor = x => x.numTasksRunning)

  case object Succeeded extends AbstractMetric(
    name = "Succeeded",
    description = s"Number of Succeeded Tasks",
    unit = Tasks,
    extractor = x => x.numTasksSucceeded)

  case object Failed extends AbstractMetric(
    name = "Failed",
    description = s"Number of Failed Tasks",
    unit = Tasks,
    extractor = x => x.numTasksFailed)

  case object Killed extends AbstractMetric(
    name = "Killed",
    description = s"Number of Killed Tasks",
    unit = Tasks,
    extractor = x => x.numTasksKilled)

  /**
   * The order of this Seq is the order a caller iterating the group's metrics sees them.
   */
  override val name = "Tasks"
  override val metrics: Seq[Metric] = Seq(AggregateTaskTime, Running, Succeeded, Failed, Killed)
}
