/*
 * A Spark listener bound to one session ID forwards scheduler and Prophecy events to an actor,
 * which is backed by a web socket when a URL is given and is otherwise a no-op. It also feeds job,
 * stage and task data into a SparkExecutionMetricsCollector. When a stage completes, it turns the
 * stage's pipe-named RDDs into interim sample events carrying optional per-column statistics.
 * Callers record the run outcome with setResult before postJobCompletionEvent or
 * endMetricsCollection read it. The stages map, filled from job and stage events, decides which
 * task ends are handled, and workflowProcessInfo, filled when interactive tracking starts,
 * attaches process IDs to interim content.
 */
package org.apache.spark.sql.prophecy

import java.{util => ju}
import com.typesafe.scalalogging.{LazyLogging, Logger}
import org.apache.spark.sql.ProphecySparkSession.Extension.createSparkSessionExtension
import io.prophecy.libs.core.interim.{LInterimContent, LInterimRow2}
import io.prophecy.libs.actor.{ActorRef, Props}
import io.prophecy.libs.jsonrpc.MetricsWriteDetails
import org.apache.spark.scheduler._
import org.apache.spark.sql.{DataFrame, DateFieldStatAccumulator, DoubleFieldStatAccumulator, InterimOutputHive, InterimStore, LongFieldStatAccumulator, OtherFieldStatAccumulator, RunConfigStore, SparkSession, StringFieldStatAccumulator, TimestampFieldStatAccumulator}
import org.apache.spark.sql.event.{Failed, PipelineStatus, SparkExecutionMetricsCollector, Succeeded}
import org.apache.spark.sql.event.SparkExecutionMetricsCollector.{JobGroupStatusTrackRequest, StageStatus}
import org.apache.spark.sql.execution.ui.{SparkListenerSQLExecutionEnd, SparkListenerSQLExecutionStart}
import org.apache.spark.sql.prophecy.ProphecyEventActor.Offload
import org.apache.spark.sql.event.WorkflowProcessNodeInfo
import org.apache.spark.sql.executionmetrics.InMemoryStore
import org.apache.spark.sql.prophecy.util.CommonUtils._
import org.apache.spark.storage.RDDInfo
import org.slf4j.LoggerFactory

import scala.collection.JavaConverters._
import scala.util.{Failure, Success, Try}

class ProphecyEventSendingListener(
  spark:                                        SparkSession,
  url:                                          Option[String] = None,
  val session:                                  String,
  val scheduled:                                Boolean
) extends SparkListener {
  /**
   * Session-suffixed logger used only for the offload messages; the other messages go through
   * `log`.
   */
  val logger = Logger(LoggerFactory.getLogger(getClass.getName + "-" + session))

  /**
   * Stays None until setResult is called; every reader treats None the same as a success.
   */
  var result: Option[Try[Any]] = None

  /**
   * Stage id to status, added on job start and stage submission and refreshed on completion;
   * onTaskEnd drops task ends whose stage id is missing here.
   */
  private val stages = emptyMMap[Int, StageStatus]
  /**
   * Inverse of the processes map given to beginInteractiveMetricsCollection, keyed by node info.
   * If two process IDs share one node info, the later one in iteration order overwrites the
   * earlier.
   */
  private val workflowProcessInfo = emptyMMap[WorkflowProcessNodeInfo, String]

  val metricsCollector: SparkExecutionMetricsCollector = SparkExecutionMetricsCollector(session)

  private[this] val log = LoggerFactory.getLogger("event-sending-listener/" + session)
  /**
   * Chosen once at construction: a missing or blank URL selects a no-op actor, so every `send`
   * still has a receiver.
   */
  val actor: ActorRef = url match {
    case Some(value) if !isBlank(value) =>
      log.info("Initializing web socket")
      ProphecyEventActor(spark, value, session, scheduled)
    case _                              =>
      log.info("No web socket url provided, using noop actor")
      ProphecyEventActor.system.actorOf(Props(new NoopEventActor()))
  }

  /**
   * Posts to Spark's listener bus instead of calling the actor directly. onOtherEvent receives the
   * event back for this session and then runs onProphecyJobCompleteEvent. The interim summary is
   * read at posting time.
   */
  def postJobCompletionEvent(): Unit = {
    val bus = spark.sparkContext.listenerBus
    val summary = InterimStore(spark).interimSummary
    val event = result match {
      case None                     => ProphecyJobCompleteEvent.succeeded(session, summary)
      case Some(Success(value))     => ProphecyJobCompleteEvent.succeeded(session, value, summary)
      case Some(Failure(exception)) => ProphecyJobCompleteEvent.failed(session, exception, summary)
    }
    bus.post(event)
  }

  def setResult(r: Try[Any]): Unit = {
    result = Some(r)
  }

  /**
   * Does nothing unless the store has storage metadata. Scheduled runs offload synchronously on
   * the caller's thread and log the run and interim counts; interactive runs hand the work to the
   * actor and return at once.
   */
  def offloadMetrics(store: InMemoryStore, interimDetails: List[(InterimKey, DataFrame)]): Unit = {
    if (store.hasStorageMetadata) {
      if (scheduled) {
        logger.info("Scheduled Mode. Starting offloading of execution metrics in current thread")
        val (runs, interims) = store.offload(interimDetails)
        logger.info("Offloaded run {}: {} component runs and {} interims", store.uuid, runs.size, interims.size)
      } else {
        logger.info("Interactive Mode. Starting offloading of execution metrics in background thread")
        offloadAsync(store, interimDetails)
      }
    } else {
      logger.info("Store does not have storage metadata. Skipping offload")
    }
  }

  /** Offloads metrics in a background thread
   *
   * @param store The in-memory store
   */
  private def offloadAsync(
    store:          InMemoryStore,
    interimDetails: List[(InterimKey, DataFrame)]
  ): Unit =
    // The run config is looked up now, on the caller's thread, for the store's own Spark session,
    // and travels inside the Offload message.
    actor ! Offload(store, interimDetails, RunConfigStore.getConfigForSparkSession(store.spark))

  /**
   * Fire-and-forget tell; nothing waits for or checks a reply.
   */
  private def send[T <: SparkListenerEvent](event: T) =
    actor ! event

  def beginJobMetricsCollection(jobMetricsMetadata: JobMetricsMetadata, metricsWriteDetails: Option[MetricsWriteDetails]): Unit = {
    sendJobMetricsMetadata(jobMetricsMetadata, metricsWriteDetails)
  }

  /**
   * Scheduled runs report through the job-pipeline path and interactive runs through the
   * pipeline-metrics path; both derive their status from `result`.
   */
  def endMetricsCollection(): Unit = {
    if (scheduled)
      endJobMetricsCollection()
    else
      endInteractiveMetricsCollection()
  }

  /**
   * Only a recorded Failure gives FAILED; no result and Success both give SUCCEEDED.
   */
  private def endJobMetricsCollection(): Unit = {
    val status = result match {
      case None                     => PipelineStatus.SUCCEEDED
      case Some(Success(_))         => PipelineStatus.SUCCEEDED
      case Some(Failure(exception)) => PipelineStatus.FAILED
    }
    sendJobPipelineEndEvent(status)
  }

  def beginInteractiveMetricsCollection(start: JobGroupStatusTrackRequest, processes: Map[String, WorkflowProcessNodeInfo], metricsWriteDetails: Option[MetricsWriteDetails]): Unit = {
    receiveStartTracking(start, processes, metricsWriteDetails)
  }

  /**
   * Same status mapping as the scheduled path, but expressed as Succeeded/Failed messages with an
   * empty second field; a Failure carries its exception.
   */
  private def endInteractiveMetricsCollection(): Unit = {
    metricsCollector.sendPipelineMetrics(result match {
      case None                     => Succeeded(
        session,
        "",
        PipelineStatus.SUCCEEDED.entryName
      )
      case Some(Success(_))         => Succeeded(
        session,
        "",
        PipelineStatus.SUCCEEDED.entryName
      )
      case Some(Failure(exception)) => Failed(session, "", exception)
    })
  }

  private def receiveStartTracking(
    start:             JobGroupStatusTrackRequest,
    processes:         Map[String, WorkflowProcessNodeInfo],
    metricsWriteDetails: Option[MetricsWriteDetails]
  ): Unit = {
    // Metadata is optional; when it is absent nothing reaches the collector, but the process
    // mapping below is still recorded.
    start.executionMetricsMetadata.foreach { md =>
      metricsCollector.collectInteractiveRunMetadata(md, metricsWriteDetails)
      metricsCollector.collectMetadata(md)
    }
    log.info(s"received processes -> (subgraph, component) info: $processes")
    workflowProcessInfo ++= (for ((k, v) <- processes) yield v -> k)
  }

  override def onApplicationStart(applicationStart: SparkListenerApplicationStart): Unit = send(
    applicationStart
  )

  override def onApplicationEnd(applicationEnd: SparkListenerApplicationEnd): Unit = send(applicationEnd)

  override def onJobStart(jobStart: SparkListenerJobStart): Unit = {
    send(
      jobStart
    )
    metricsCollector.jobStart(
      jobId = jobStart.jobId,
      stageInfos = jobStart.stageInfos,
      properties = jobStart.properties
    )
    // Each job start overwrites the entries for its stages with fresh lean stage info, replacing
    // any existing status for those ids.
    stages ++= jobStart.stageInfos.map(s => s.stageId -> StageStatus(org.apache.spark.scheduler.lean.leanStageInfo(s)))
  }

  override def onJobEnd(jobEnd: SparkListenerJobEnd): Unit = {
    send(
      jobEnd
    )
    metricsCollector.jobEnd(jobEnd.jobId, jobEnd.jobResult)
  }

  override def onStageSubmitted(stageSubmitted: SparkListenerStageSubmitted): Unit = {
    send(
      stageSubmitted
    )
    val stageInfo: StageInfo = stageSubmitted.stageInfo
    // getOrElseUpdate keeps an entry already created by onJobStart and only adds stages that job
    // start did not list.
    stages.getOrElseUpdate(stageInfo.stageId, StageStatus(org.apache.spark.scheduler.lean.leanStageInfo(stageInfo)))
  }

  override def onStageCompleted(stageCompleted: SparkListenerStageCompleted): Unit = {
    log.info(s"Stage Completed: $stageCompleted")
    send(
      stageCompleted
    )
    val stageInfo: StageInfo = stageCompleted.stageInfo
    // A known stage keeps its other status fields through `copy` and takes the completed stage
    // info; an unknown stage is only warned about and is not added.
    stages.get(stageInfo.stageId) match {
      case None        => log.warn(s"Stage ${stageInfo.stageId} completed but we don't have any info on this stage")
      case Some(stage) => stages(stageInfo.stageId) = stage.copy(
          stageInfo = org.apache.spark.scheduler.lean.leanStageInfo(stageInfo)
        )
    }

    // check interim status
    checkInterim(stageCompleted)
  }

  /**
   * Finds RDDs in the stage that are named for this session and, for each whose stat has reached
   * the expected row count, builds and handles an interim event. Afterwards it resets the stats of
   * all matched keys.
   */
  private def checkInterim(stageCompleted: SparkListenerStageCompleted): Unit = {
    log.info(
      s"Found Stage completed ${stageCompleted.stageInfo.stageId} with rdds ${stageCompleted.stageInfo.rddInfos.map(_.name)}"
    )

    // Sorted with RDDInfo's own ordering, by RDD id, so the later reversals and the key order are
    // stable.
    val sorted = stageCompleted.stageInfo.rddInfos.sorted

    val rddsById = sorted.map(r => r.id -> r).toMap

    // Names are split on '|' and must end with this session's ID. With session "S", the name
    // "a|T|N|C|out|S" gives type T, name N, id C and port Some("out"). The four- and five-part
    // forms carry no port, and names of other lengths or sessions are skipped.
    val interimsToCheck: Seq[RDDInterimKey] = sorted.flatMap { rddInfo =>
      rddInfo.name.split("\\|") match {
        case Array(compType, compName, compId, uuid) if uuid == session =>
          Some(RDDInterimKey(compType, compName, compId, None, rddInfo.id))
        case Array(_, compType, compName, compId, uuid) if uuid == session =>
          Some(RDDInterimKey(compType, compName, compId, None, rddInfo.id))
        case Array(_, compType, compName, compId, port, uuid) if uuid == session =>
          Some(RDDInterimKey(compType, compName, compId, Some(port), rddInfo.id))

        case _ => None
      }
    }

    // Groups (parent, child) pairs by parent id; only the key set is used, as the set of RDDs that
    // have a child in this stage.
    val childrenList = sorted.reverse.flatMap(r => r.parentIds.map(x => (x, r.id))).groupBy(_._1)

    // RDDs of this stage that no other RDD in the stage lists as a parent, which are the starting
    // points of the upward walk.
    val terminalRDDs = (sorted.reverse.map(_.id).toSet -- childrenList.keys).toList

    // Counts how often each RDD is reached when walking up from the terminal RDDs
    @scala.annotation.tailrec
    def iterationCountPerRdd(
      remaining:     List[Int],
      currentResult: List[Int]
    ): Map[Int, Int] = {

      remaining match {
        case Nil =>
          currentResult.groupBy(x => x).mapValues(_.size)
        case head :: tail =>

          // The walk keeps no visited set, so an ancestor is counted once per path that reaches
          // it. With terminal 5 having parents 3 and 4, each with parent 1, the visit order is 5,
          // 3, 4, 1, 1, giving 1 a count of 2. Parent ids outside the stage have no info, so the
          // walk stops there.
          val next = tail ++ rddsById.get(head).map(_.parentIds).getOrElse(Nil)

          iterationCountPerRdd(next, head :: currentResult)
      }
    }

    // Used later both to decide on de-duplication and to divide the total record count.
    val iterationCounts = iterationCountPerRdd(terminalRDDs, Nil)

    log.info(s"Found Interims to check: $interimsToCheck")

    val interimStore = InterimStore(spark)

    interimsToCheck.foreach(key => {
      interimStore.execute(key)(
        stat => {
          val maxRowsReceived = interimStore.getMaxRowsReceivedForKey(key)

          // An event is emitted only once the row counter has reached the largest row count the
          // store has seen for this key; otherwise the key is just logged and skipped.
          if (stat.counterAccumulator.value >= maxRowsReceived) {

            val rows = stat.rowAccumulator.value.asScala.toList
            log.info(
              s"Found ${rows.length} Interim Rows for ${key.toString}. Total rows: ${stat.counterAccumulator.value}"
            )

            // Prefers the value Spark reported for the row accumulator in the stage's
            // accumulables, and only when that accumulator's name contains this session.
            val providedAccumulable: Option[AccumulableInfo] =
              stageCompleted.stageInfo.accumulables.get(stat.rowAccumulator.metadata.id)

            val rows1 = providedAccumulable match {
              case Some(accumulator) if accumulator.name.exists(_.contains(session)) =>
                accumulator.value match {
                  // The element types in these patterns are erased at runtime, so only the
                  // container kind (Java iterator, Java iterable or Scala collection) picks the
                  // branch. Any other value falls back to the driver-side rows.
                  case Some(value1: ju.Iterator[InterimOutputHive.InterimRow]) => value1.asScala.toList
                  case Some(value1: java.lang.Iterable[InterimOutputHive.InterimRow]) =>
                    value1.asScala.toList
                  case Some(value1: TraversableOnce[InterimOutputHive.InterimRow]) => value1.toList
                  case _        =>
                    log.info("fallback to direct accumulator value")
                    rows
                }
              case _                                                                 =>
                log.info(s"Metadata id ${stat.rowAccumulator.metadata.id}")
                stageCompleted.stageInfo.accumulables.foreach {
                  case (id, accumulableInfo) =>
                    log.info(s"Id $id accumulableInfo id -> ${accumulableInfo.id} name -> ${accumulableInfo.name}")
                }
                rows
            }

            // A size mismatch is only logged; rows1 is used from here on regardless.
            if (rows.size != rows1.size) {
              log.warn("!!!!!!!!!  Difference in interim sizes !!!!!!")
            }

            val iterationCountsOfThisInterim = iterationCounts(key.rddId)
            // A count of 2 or more means several lineage paths pass through this RDD. Rows are
            // then grouped by compressed JSON, and one row is kept per group. This also merges
            // rows that were truly identical.
            val rows2 = if (iterationCountsOfThisInterim < 2) {
              rows1
            } else {
              rows1
                .groupBy(_.rowCompressedJson)
                .mapValues(_.head)
                .values
                .toList
            }

            // Sorting by partition then index fixes the sample order before the first numRows rows
            // are taken.
            val allSortedRows: Seq[InterimOutputHive.InterimRow] =
              rows2.sortBy(r => (r.partitionId, r.index))

            val jsonRows = allSortedRows.take(stat.numRows).map(_.rowCompressedJson)

            val collectStats: Boolean = stat.basicStats

            // Statistics are read under a job group named after the key, and only when basic stats
            // are enabled for this interim; otherwise the field is None.
            val fieldStats = spark.withJobGroup(s"Interim_$key", s"Interim for $key") {
              if (collectStats) {
                Some(
                  stat.dataFrameSchema.fields
                    .zip(stat.statsAccs)
                    .map {
                      case (field, fsa) =>
                        fsa match {
                          // Min and max are wrapped in Try so an empty collection, such as an
                          // all-null column, gives None. A NaN mean or variance also gives None.
                          case acc: LongFieldStatAccumulator =>
                            val nulls = acc.nulls
                            val nonNulls = acc.nonNulls
                            val mins = acc.mins
                            val maxs = acc.maxs
                            val runningStats = acc.runningStats
                            FieldStat(
                              field.name,
                              Some(nulls.value),
                              Some(nonNulls.value),
                              Try(mins.value.asScala.min).toOption,
                              Try(maxs.value.asScala.max).toOption,
                              mean = if (runningStats.mean.isNaN) None else Some(runningStats.mean),
                              stddev = if (runningStats.variance.isNaN) None else Some(runningStats.stdDev)
                            )
                          case acc: DoubleFieldStatAccumulator =>
                            val nulls = acc.nulls
                            val nonNulls = acc.nonNulls
                            val mins = acc.mins
                            val maxs = acc.maxs
                            val runningStats = acc.runningStats
                            FieldStat(
                              field.name,
                              Some(nulls.value),
                              Some(nonNulls.value),
                              Try(mins.value.asScala.min).toOption,
                              Try(maxs.value.asScala.max).toOption,
                              mean = if (runningStats.mean.isNaN) None else Some(runningStats.mean),
                              stddev = if (runningStats.variance.isNaN) None else Some(runningStats.stdDev)
                            )
                          case acc:    StringFieldStatAccumulator =>
                            val nulls = acc.nulls
                            val nonNulls = acc.nonNulls
                            val mins = acc.mins
                            val maxs = acc.maxs
                            FieldStat(
                              field.name,
                              Some(nulls.value),
                              Some(nonNulls.value),
                              Try(mins.value.asScala.min).toOption,
                              Try(maxs.value.asScala.max).toOption
                            )
                          // Dates are handled as epoch milliseconds. The mean becomes a date
                          // string, and the standard deviation becomes a period counted from the
                          // epoch.
                          case acc:    DateFieldStatAccumulator   =>
                            val nulls = acc.nulls
                            val nonNulls = acc.nonNulls
                            val mins = acc.mins
                            val maxs = acc.maxs
                            val runningStats = acc.runningStats
                            FieldStat(
                              field.name,
                              Some(nulls.value),
                              Some(nonNulls.value),
                              Try(mins.value.asScala.min).toOption.map(new java.sql.Date(_).toString),
                              Try(maxs.value.asScala.max).toOption.map(new java.sql.Date(_).toString),
                              mean = if (runningStats.mean.isNaN) None else Some(runningStats.mean).map(m => new java.sql.Date(m.toLong).toString),
                              stddev = if (runningStats.variance.isNaN) None else Some(runningStats.stdDev).map { v =>
                                // Example: a standard deviation of 7,776,000,000 ms becomes
                                // 7,776,000 seconds, which is 1970-04-01 in UTC, giving a period
                                // of 3 months and 0 days.
                                val period = java.time.Period.between(
                                  java.time.LocalDateTime
                                    .ofInstant(java.time.Instant.EPOCH, java.time.ZoneId.of("UTC"))
                                    .toLocalDate,
                                  java.time.LocalDateTime
                                    .ofInstant(
                                      java.time.Instant.ofEpochSecond(v.toLong / 1000),
                                      java.time.ZoneId.of("UTC")
                                    )
                                    .toLocalDate
                                )

                                // Leading zero units are dropped, so the example above prints "3
                                // months, 0 days". Under a year and under a month, only months and
                                // days, or only days, are shown.
                                if (period.getYears > 0) {
                                  s"${period.getYears} years, ${period.getMonths} months, ${period.getDays} days"
                                } else if (period.getMonths > 0) {
                                  s"${period.getMonths} months, ${period.getDays} days"
                                } else {
                                  s"${period.getDays} days"
                                }
                              }
                            )
                          // Timestamps are also epoch milliseconds; the standard deviation is
                          // reported in seconds, so 2500.0 becomes "2.5 seconds".
                          case acc:    TimestampFieldStatAccumulator =>
                            val nulls = acc.nulls
                            val nonNulls = acc.nonNulls
                            val mins = acc.mins
                            val maxs = acc.maxs
                            val runningStats = acc.runningStats
                            FieldStat(
                              field.name,
                              Some(nulls.value),
                              Some(nonNulls.value),
                              Try(mins.value.asScala.min).toOption.map(new java.sql.Timestamp(_).toString),
                              Try(maxs.value.asScala.max).toOption.map(new java.sql.Timestamp(_).toString),
                              mean = if (runningStats.mean.isNaN) None else Some(runningStats.mean).map(m => new java.sql.Timestamp(m.toLong).toString),
                              stddev =
                                if (runningStats.variance.isNaN) None
                                else Some(runningStats.stdDev).map(v => s"${v / 1000} seconds")
                            )
                          // Other column types report only null and non-null counts, without min,
                          // max, mean or spread.
                          case acc:    OtherFieldStatAccumulator  =>
                            val nulls = acc.nulls
                            val nonNulls = acc.nonNulls
                            FieldStat(field.name, Some(nulls.value), Some(nonNulls.value))
                        }
                    }
                    .toSeq
                )
              } else {
                None
              }
            }
            // Uses the first usable session-like suffix from the stage's RDD names and falls back
            // to this listener's session when none is found.
            val jobId: String = ProphecyEventSendingListener.filterJobId(stageCompleted.stageInfo).getOrElse(session)
            // The total is divided by the path count so rows counted along several lineage paths
            // are not inflated; a counter of 200 with a count of 2 reports 100.
            val event = ProphecyInterimEvent(
              key.getProphecyInterimEventKey(),
              jobId,
              stat.counterAccumulator.value / iterationCountsOfThisInterim,
              jsonRows.toList,
              compress(stat.dataFrameSchema.json),
              Some(stat.numPartitions),
              fieldStats
            )
            // The test copy goes through the bus with job id "test". This listener's own handler
            // ignores it unless the session is literally "test".
            if (isTestListenerEnabled(spark)) {
              val bus = spark.sparkContext.listenerBus
              bus.post(event.copy(jobId = "test"))
            }
            // Delivered straight to the handler rather than through the bus.
            onProphecyInterimEvent(event)
          } else {
            log.info(
              s"Ignoring interim event for key: $key as it has only ${stat.counterAccumulator.value} rows compared to max rows: $maxRowsReceived"
            )
          }
        }
      )
    })

    // Runs after every key has been processed, whether or not an event was emitted, so the next
    // stage starts from reset stats; a key without a stored stat is only warned about.
    interimsToCheck.foreach { key =>
      interimStore.foundInterim(key) match {
        case Some(stat) =>
          log.info(s"resetting stats for $key")
          stat.reset()
        case None       => log.warn(s"no stat found for $key")
      }
    }
  }

  override def onTaskStart(taskStart: SparkListenerTaskStart): Unit = {
    send(taskStart)
  }

  /**
   * Only task ends for stages this listener has recorded reach the metrics collector and the
   * actor.
   */
  override def onTaskEnd(taskEnd: SparkListenerTaskEnd): Unit = if (stages.contains(taskEnd.stageId)) {
    metricsCollector.taskEnd(taskEnd)
    send(taskEnd)
  } else {
    log.warn(s"Notification for a different taskEnd $taskEnd")
  }

  override def onExecutorAdded(executorAdded: SparkListenerExecutorAdded): Unit = send(executorAdded)

  override def onBlockManagerAdded(BlockManagerAdded: SparkListenerBlockManagerAdded): Unit =
    send(BlockManagerAdded)

  override def onEnvironmentUpdate(environmentUpdate: SparkListenerEnvironmentUpdate): Unit =
    send(environmentUpdate)

  def onProphecyJobCompleteEvent(e: ProphecyJobCompleteEvent): Unit = {
    metricsCollector.jobCompleted()
    send(e)
  }

  /**
   * Session filtering happens here for job-complete events and inside the handlers for the other
   * Prophecy events; SQL execution events are dropped on purpose.
   */
  override def onOtherEvent(event: SparkListenerEvent): Unit =
    event match {
      case _: SparkListenerSQLExecutionStart =>
        log.debug(s"Ignoring SparkListenerSQLExecutionStart event for session $session")
      case _: SparkListenerSQLExecutionEnd =>
        log.debug(s"Ignoring SparkListenerSQLExecutionEnd event for session $session")
      case e: ProphecyInterimEvent => onProphecyInterimEvent(e)
      case e: ProphecyDetailedStatEvent => onDetailedStatEvent(e)
      case e: ProphecyJobCompleteEvent if e.session == session =>
        // The hash code tells apart several listener instances that share one session.
        log.info(s"Got ProphecyJobCompleteEvent for session $session and object ID ${this.hashCode()}")
        onProphecyJobCompleteEvent(e)
      case e: ProphecyGemProgressEvent         => onGemProgressEvent(e)
      case e:
      ProphecyPipelineProgressEvent        => onPipelineProgressEvent(e)

      case _ =>
        log.info(s"ignoring event of type ${event.getClass}")
    }

  /**
   * Forwarded only when the event's session matches this listener's session.
   */
  private def onPipelineProgressEvent(e: ProphecyPipelineProgressEvent): Unit =
    if (e.session == session) {
      log.info(s"Got pipeline progress event for session `$session`: $e")
      send(e)
    } else {
      log.info(s"Ignoring ProphecyPipelineProgressEvent for session $session and event-session ${e.session}")
    }

  private def onGemProgressEvent(e: ProphecyGemProgressEvent): Unit =
    if (e.session == session) {
      log.info(s"Got gem progress event for session `$session`: $e")
      send(e)
    } else {
      log.info(s"Ignoring ProphecyGemProgressEvent for session $session and event-session ${e.session}")
    }

  /**
   * Detailed stats carry the session in their jobId field, so that field is compared instead.
   */
  private def onDetailedStatEvent(e: ProphecyDetailedStatEvent): Unit =
    if (e.jobId == session) {
      log.debug(s"Got detailed stats for session `$session`: $e")
      send(e)
    } else {
      log.info(s"Ignoring ProphecyDetailedStatEvent for session $session and event-session ${e.jobId}")
    }

  /**
   * Rebuilds the compressed schema and JSON sample rows into interim content. Each row becomes a
   * field-to-value map parsed from its decompressed JSON.
   */
  private def onProphecyInterimEvent(e: ProphecyInterimEvent): Unit = {
    if (e.jobId != session) {
      log.info(s"Ignoring ProphecyInterimEvent for session $session and event-session ${e.jobId}")
    } else {
      log.debug(s"prophecy event: $e")

      import org.apache.spark.sql.prophecy.util.JsonUtils._
      import play.api.libs.json._

      val interimSchema =
        LInterimContent.structTypeFromJson(decompress(e.schemaJson))

      val interimRows: List[LInterimRow2] = e.sampleJsonRows.map(
        json =>
          LInterimRow2(
            Json.parse(decompress(json)).as[JsObject].value.toMap
          )
      )

      log.info(s"Got ${interimRows.size} interim rows")
      val processKey: WorkflowProcessNodeInfo =
        WorkflowProcessNodeInfo(e.key.subgraph, e.key.component)
      // The same node info is rebuilt here for the lookup; a component never registered by
      // beginInteractiveMetricsCollection gets no process id.
      val processIdOpt: Option[String] = workflowProcessInfo.get(
        WorkflowProcessNodeInfo(e.key.subgraph, e.key.component)
      )
      log.info(s"interim for process id: $processIdOpt for key: $processKey key ${e.key}")
      val interimContent = LInterimContent(
        e.key.subgraph,
        e.key.component,
        e.key.port,
        e.key.runIdOpt,
        interimSchema,
        interimRows,
        Some(e.totalRecords),
        e.numPartitions,
        stats = e.stats.map(objectToPlayJsonViaJackson),
        processId = processIdOpt,
        rowsPerPartition = e.rowsPerPartition,
        runConfig = RunConfigStore.getRunIdConf(spark, e.key.port, e.key.runIdOpt)
      )
      // The same content goes to the actor and, keyed by the event key, to the metrics collector.
      send(interimContent)
      metricsCollector.sendComponentMetrics(e.key, interimContent)
    }
  }

  /**
   * Scheduled-run entry point; only a truncated form of the metadata is logged.
   */
  private def sendJobMetricsMetadata(jobMetricsMetadata: JobMetricsMetadata, metricsWriteDetails: Option[MetricsWriteDetails]): Unit = {
    log.info(s"Sending job metrics metadata: ${jobMetricsMetadata.truncatedString}")
    metricsCollector.collectJobMetadata(jobMetricsMetadata, metricsWriteDetails)
  }

  /**
   * Public, so it can also be called outside endMetricsCollection with an explicit status.
   */
  def sendJobPipelineEndEvent(status: PipelineStatus): Unit = {
    log.info(s"Sending pipeline end event with status: $status")
    metricsCollector.sendJobPipelineMetrics(JobPipelineEndEvent(status))
  }
}

object ProphecyEventSendingListener extends LazyLogging {

  /**
   * Returns the last pipe-separated part of the first four- or five-part RDD name in the stage.
   * Six-part names and other lengths give a blank value, which is filtered out, so a stage with no
   * usable names yields None.
   */
  private def filterJobId(stageInfo: StageInfo): Option[String] = {
    stageInfo.rddInfos
      .map(
        _.name.split("\\|") match {
          case Array(_, _, _, uuid)    => uuid
          case Array(_, _, _, _, uuid) => uuid
          case _                       => ""
        }
      )
      .filterNot(isBlank)
      .headOption
  }

}
