/*
 * Keeps the state of one pipeline run in memory for a Spark session and writes it to the metrics
 * tables when offload is called. init must run first: it sets the run's identity and storage
 * metadata, and it parses the pipeline's workflow JSON into maps keyed by process id. While the
 * run executes, updateInterims, updateGemProgress, updateMetrics and updateRunUID change that
 * state. updateInterims also passes row counts along the graph's edges. Every public mutator and
 * offload locks the instance, so callers on different threads see consistent maps. offload checks
 * the interims that were captured against those expected, gathers diagnostics, and hands
 * everything to PipelineRunsService.
 */
package org.apache.spark.sql.executionmetrics

import java.io.File
import java.nio.charset.Charset
import java.time.LocalDateTime

import scala.collection.JavaConverters._
import scala.collection.mutable.ListBuffer
import scala.util.{Failure, Success, Try}

import com.typesafe.scalalogging.Logger
import io.prophecy.libs._
import org.apache.spark.sql.ProphecySparkSession.Extension.createSparkSessionExtension
import io.prophecy.libs.core.{RecursiveDirectoryContent, Retry}
import io.prophecy.libs.core.interim.LInterimContent
import io.prophecy.libs.jsonrpc.MetricsWriteDetails
import org.apache.commons.io.FileUtils
import org.slf4j.LoggerFactory
import play.api.libs.json.{Json, OFormat}
import org.apache.spark.sql._
import org.apache.spark.sql.event.metadata.ComponentDetails
import org.apache.spark.sql.event.{PipelineStatus, RunType}
import org.apache.spark.sql.executionmetrics.InMemoryStore._
import org.apache.spark.sql.executionmetrics.evolutions.{MetricsStorageInitializer, StorageMetadata}
import org.apache.spark.sql.executionmetrics.pipelineruns.PipelineRunsService
import org.apache.spark.sql.prophecy.util.CommonUtils
import org.apache.spark.sql.prophecy.util.CommonUtils.WorkflowParsing
import org.apache.spark.sql.prophecy.{InterimKey, SerializableException, compress}

/**
 * Factory, workflow-JSON helpers and the JSON-serialisable progress types that the store keeps for
 * each process.
 */
object InMemoryStore {

  /**
   * The argument order differs from the constructor: uuid comes first here, and the call passes
   * (spark, uuid).
   */
  def apply(uuid: String, spark: SparkSession): InMemoryStore = new InMemoryStore(spark, uuid)

  /**
   * Takes the first file whose path ends with MetricsCollector.WorkflowJsonFileName and parses it
   * as a WorkflowGraph. It returns None when code is None or no such file exists; play-json's as
   * throws if the content does not match the expected shape.
   */
  def getWorkflowGraph(code: Option[RecursiveDirectoryContent]): Option[WorkflowParsing.WorkflowGraph] = {
    code.flatMap{
        _.find(_._1.endsWith(MetricsCollector.WorkflowJsonFileName))
      }
      .map(_._2)
      .map(content => Json.parse(content).as[WorkflowParsing.WorkflowGraph])
  }

  /**
   * Uses the same file lookup as getWorkflowGraph, but gives the slug-to-process map that
   * WorkflowParsing builds straight from the file text.
   */
  def getSlugToProcessMap(code: Option[RecursiveDirectoryContent]): Option[Map[String, String]] = {
    code.flatMap{
        _.find(_._1.endsWith(MetricsCollector.WorkflowJsonFileName))
      }
      .map(_._2)
      .map(WorkflowParsing.extractSlugToProcessMappingFromFile)
  }

  /**
   * One input or output edge of a gem. numRows starts empty and is only ever raised by
   * updateConnectingGemRows as interim counts arrive.
   */
  case class GemEdge(gemName: Option[String], fromPort: Option[String], toPort: Option[String], numRows: Option[Long] = None) {
    def toStoredGemEdge: StoredGemEdge = StoredGemEdge(gemName, fromPort, toPort, numRows)
  }
  object GemEdge {
    implicit val format: OFormat[GemEdge] = Json.format[GemEdge]
  }

  case class TimestampedOutput(content: String, time: Long)
  object TimestampedOutput {
    /**
     * Stamps the output with the current wall-clock time in milliseconds since the epoch.
     */
    def apply(content: String): TimestampedOutput = new TimestampedOutput(content, System.currentTimeMillis())

    implicit val format: OFormat[TimestampedOutput] = Json.format[TimestampedOutput]
  }

  /**
   * Progress record for one process. It is kept in processToGemMap and replaced by copy on every
   * update, never changed in place.
   */
  case class GemProgress(
    gemName: String,
    processId: String,
    gemType: String,
    inputGems: Seq[GemEdge],
    outputGems: Seq[GemEdge],
    inPorts: Seq[String],
    outPorts: Seq[String],
    numRowsOutput: Option[Long],
    stdout: Option[Seq[TimestampedOutput]],
    stderr: Option[Seq[TimestampedOutput]],
    startTime: Option[Long],
    endTime: Option[Long],
    state: Option[String],
    exception: Option[SerializableException]
  )
  object GemProgress {
    implicit val format: OFormat[GemProgress] = Json.format[GemProgress]
  }

}

/**
 * As a case class, equality and hashCode use only spark and uuid; the mutable run state below
 * plays no part in them.
 */
case class InMemoryStore(spark: SparkSession, uuid: String) {

  /**
   * The logger name carries the uuid, so log lines from concurrent runs can be told apart.
   */
  val logger: Logger = com.typesafe.scalalogging.Logger(LoggerFactory.getLogger(s"${this.getClass.getName}-$uuid"))
  logger.info(s"Created InMemoryStore")

  /**
   * Stays None unless init receives metricsWriteDetails; offload then fails when it tries to build
   * PipelineRunsService.
   */
  private var storageMetadata: Option[StorageMetadata] = None

  def hasStorageMetadata: Boolean = storageMetadata.isDefined

  /**
   * The String and RunType fields are null until init or updateRunUID assigns them.
   */
  private var pipelineURI:  String        = _
  private var jobURI:       Option[String]= None
  private var jobRunUID:    String        = _
  private var taskRunUID:   String        = _
  /**
   * Only moves forward: updateMetrics replaces it only when isStatusHigherThanPreviousStatus
   * allows.
   */
  private var status:       PipelineStatus= PipelineStatus.STARTED
  private var fabricUID:    String        = _
  private var timeTaken:    Option[Long]  = None
  private var rowsRead:     Option[Long]  = None
  private var rowsWritten:  Option[Long]  = None
  private var runType:      RunType       = _
  private var createdBy:    String        = _
  private var code:         Option[RecursiveDirectoryContent] = None
  /**
   * Grows with every updateInterims call; entries for the same port are kept, not merged.
   */
  private val interims:     ListBuffer[LInterimContent]       = scala.collection.mutable.ListBuffer.empty
  /**
   * Fixed when the store is constructed, not when init runs.
   */
  private val submissionTime: Long        = CommonUtils.now
  private var branch:       String        = _
  private var dbSuffix:     String        = _
  private var expectedInterims: List[InterimKey] = Nil
  private var pipelineConfig: Option[String]     = None
  private var slugToProcessIdMap: Option[Map[String, String]] = None
  /**
   * Replaced as a whole immutable Map on each update; None when no workflow graph could be parsed.
   */
  private var processToGemMap: Option[Map[String, GemProgress]] = None

  private var graph:    Option[WorkflowParsing.WorkflowGraph] = None
  private var processes:                 Option[Map[String, WorkflowParsing.WorkflowNode]] = None
  /**
   * Maps a process id to the ids of the processes that take its output as input. It is used to
   * find the downstream edges an interim count should update.
   */
  private var processToOutputProcessMap: Option[Map[String, Seq[String]]] = None

  def init(pipelineURI: String,
           jobURI: Option[String],
           fabricUID: String,
           runType: RunType,
           createdBy: String,
           code: Option[RecursiveDirectoryContent],
           branch: String,
           dbSuffix: String,
           expectedInterims: List[InterimKey],
           pipelineConfig: Option[String] = None,
           metricsWriteDetails: Option[MetricsWriteDetails] = None): Unit =
    // The whole setup happens under the instance lock, so no update can see a half-built set of
    // maps.
    synchronized {
      metricsWriteDetails match {
        // Creates or opens the metrics tables in write mode, with the supplied table names,
        // storage format and partitioning flag.
        case Some(MetricsWriteDetails(names, storageFormat, isPartitioningDisabled)) =>
          logger.info("initialising metrics tables if needed: {}", names)
          this.storageMetadata = Some(
            MetricsStorageInitializer.createStorageMetadata(spark, names, Option(dbSuffix), createdBy, storageFormat, readOnly = false, isPartitioningDisabled = isPartitioningDisabled)
          )
        case None =>
          logger.info("metrics writing is not enabled")
          this.storageMetadata = None
      }

      this.pipelineURI = pipelineURI
      this.jobURI = jobURI
      this.fabricUID = fabricUID
      this.runType = runType
      this.createdBy = createdBy
      this.branch = branch
      this.dbSuffix = dbSuffix

      this.expectedInterims   = expectedInterims
      this.pipelineConfig     = pipelineConfig
      // Falls back to pipeline code read from the classpath package named in the Spark conf when
      // the caller passes none.
      this.code               = code.orElse(getPipelineCode)
      // Each of the following maps is derived from graph, so all of them stay None when no
      // workflow JSON was found.
      this.graph              = InMemoryStore.getWorkflowGraph(this.code)
      this.processes          = graph.map(WorkflowParsing.allProcesses)
      this.slugToProcessIdMap = graph.map(g => WorkflowParsing.extractSlugToProcessMapping(g.processes))
      this.processToGemMap    = graph.map(g => WorkflowParsing.extractProcessToGemMap(g))
      // Must come last, because populateProcessToOutputProcessMap reads slugToProcessIdMap and
      // processToGemMap from the fields just assigned.
      this.processToOutputProcessMap = populateProcessToOutputProcessMap()
    }

  /**
   * For every process, each named input edge gives a (source process, process) pair, and the pairs
   * are grouped by source. Example: if p2 has input gem "a" and slug "a" maps to p1, the result
   * holds p1 -> Seq(p2). Every named input gem must be present in slugToProcessIdMap, or the
   * Option .get throws NoSuchElementException.
   */
  private def populateProcessToOutputProcessMap(): Option[Map[String, Seq[String]]] = {
    processToGemMap.map { m =>
      m.map {
          case (process, gemProgress) =>
            gemProgress.inputGems.collect {
              case GemEdge(Some(gemName), _, _, _) =>
                (slugToProcessIdMap.flatMap(_.get(gemName)).get, process)
            }
        }
        .toSeq
        .flatten
        .groupBy(_._1)
        .mapValues(_.map(_._2))
    }
  }

  /**
   * Tries an exact slug match first, then the first slug (in map order) that ends with the given
   * name. The error logs do not stop the lookup; it just gives None when there is no name or no
   * map.
   */
  def getProcessIdFromHierarchicalGemName(gemName: Option[String]): Option[String] = {
    if (code.isEmpty) {
      logger.error(s"Code not propagated for this pipeline run, pipeline monitoring will not work!")
    }

    if (gemName.isEmpty) {
      logger.error(s"Expected a valid gem name")
    }

    gemName.foreach(name => logger.info(s"Gem name to be fetched $name"))

    for {
      gemSlug    <- gemName
      processMap <- slugToProcessIdMap
      process    <- processMap
                      .get(gemSlug)
                      .orElse(
                        processMap.collectFirst { case (slug, process) if slug.endsWith(gemSlug) => process }
                      )
    } yield process
  }
  /**
   * Unlike getWorkflowGraph, this reads fixed paths and prefers workflow.latest.json over
   * pipeline.json. It parses again on every call.
   */
  private def workflowGraph: Option[WorkflowParsing.WorkflowGraph] =
    code
      .flatMap(rdc => rdc.get(".prophecy/workflow.latest.json").orElse(rdc.get(".prophecy/pipeline.json")))
      .map(content => Json.parse(content).as[WorkflowParsing.WorkflowGraph])

  // Follows a connection into nested subgraphs until it reaches the component that actually produces the data.
  @scala.annotation.tailrec
  private def fetchTargetComponentSourcePort(targetPortConnectionProcessMap: Map[String, WorkflowParsing.WorkflowEdge], pGraph: WorkflowParsing.HasProcessesConnectionsPorts, subgraphName: String, port: String): (Option[WorkflowParsing.WorkflowEdge], WorkflowParsing.HasProcessesConnectionsPorts, String) = {
    // The lookup is by target port id: a port with no incoming connection ends the walk with
    // connection None.
    val connection = targetPortConnectionProcessMap.get(port)
    val sourceNode = connection.flatMap(c => pGraph.processes.get(c.source))

    sourceNode match {
      // When the producer is a group, the walk continues inside it: the group's output port (the
      // connection's sourcePort) is the target port of one of its internal connections. The
      // group's slug becomes the subgraph name.
      case Some(group: WorkflowParsing.WorkflowGroup) =>
        val sourceNodeSubgraphName           = group.metadata.slug
        val subgraphTargetPortSourceProcessMap = group.connections.map(connection => connection.targetPort -> connection).toMap
        fetchTargetComponentSourcePort(subgraphTargetPortSourceProcessMap, group, sourceNodeSubgraphName, connection.get.sourcePort)
      case _ =>
        (connection, pGraph, subgraphName)
    }
  }

  /**
   * Walks the processes depth-first and builds one ComponentDetails per output port, or a single
   * entry with port "" when the process has none. Groups add their own entries and then recurse
   * with their slug as the subgraph name. A Target points its interim at whichever component
   * actually feeds it.
   */
  private def getComponentDetails(pGraph: WorkflowParsing.HasProcessesConnectionsPorts, subgraphName: String): List[ComponentDetails] = {
    val targetPortConnectionProcessMap = pGraph.connections.map(connection => connection.targetPort -> connection).toMap
    val componentDetails = pGraph.processes.flatMap {
      case (processID, subgraph) =>
        subgraph match {
          case g: WorkflowParsing.WorkflowGroup =>
            val componentName   = g.metadata.slug
            val componentType   = g.component
            val interimSubgraphName = componentName
            val interimNode   = g
            val interimPorts  = g.ports.outputs.map(_.id).toList
            val interimProcessID  = interimNode.id
            val interimComponentName = interimNode.metadata.slug
            val gemProgress = processToGemMap.flatMap(_.get(processID))
            // A group with no output ports still gets one row, so that every process appears in
            // the result.
            val subgraphProcess = if (interimPorts.isEmpty) {
                                    List(ComponentDetails("", componentType, processID, componentName,
                                      interimProcessID,interimComponentName,interimSubgraphName, "", gemProgress))
                                  } else {
                                    interimPorts.map(port =>
                                      ComponentDetails("", componentType, processID, componentName,
                                        interimProcessID, interimComponentName, interimSubgraphName, port, gemProgress)
                                    )
                                  }
            // The group's own entries come before those of its children.
            subgraphProcess ::: getComponentDetails(g, componentName)
          case _ =>
            val componentName   = subgraph.metadata.slug
            val componentType   = subgraph.component
            // By default a component's interim sits on its own output ports, within the current
            // subgraph.
            val defaultInterimDetails = (subgraphName, subgraph, subgraph.ports.outputs.map(_.id).toList)
            // a Target's interim is captured on the output port of the component feeding it
            val (interimSubgraphName, interimNode, interimPorts) = if (subgraph.component == "Target" && subgraph.ports.inputs.nonEmpty) {

              // Only the Target's first input port is followed.
              val (connection, pgraph, targetSubgraphName) = fetchTargetComponentSourcePort(targetPortConnectionProcessMap, pGraph, subgraphName, subgraph.ports.inputs.head.id)
              connection match {
                // If the resolved source is not a process of the graph where the walk ended, the
                // Target keeps its default interim details.
                case Some(c) if pgraph.processes.contains(c.source) => (targetSubgraphName, pgraph.processes(c.source), List(c.sourcePort))
                case _ => defaultInterimDetails
              }

            } else defaultInterimDetails
            val interimProcessID  = interimNode.id
            val interimComponentName = interimNode.metadata.slug
            val gemProgress = processToGemMap.flatMap(_.get(processID))

            if (interimPorts.isEmpty) {
              List(ComponentDetails("", componentType, processID, componentName,
                interimProcessID,interimComponentName,interimSubgraphName, "", gemProgress))
            } else {
              interimPorts.map(port =>
                ComponentDetails("", componentType, processID, componentName, interimProcessID, interimComponentName, interimSubgraphName,
                  port, gemProgress)
              )
            }
        }
      }
    componentDetails.toList
  }

  /**
   * Built from the top-level graph under the subgraph name "graph". When a process has several
   * ports, toMap keeps the last entry for that process id. As a def, it re-parses the workflow
   * each time it is accessed.
   */
  private def processToComponentNameMap = workflowGraph.map(w => getComponentDetails(w, "graph").map(c => c.processID -> (c)))
    .toList
    .flatten
    .distinct
    .toMap

  def updateRunUID(jobRunUID: String, taskRunUID: String): Unit =
    synchronized {
      this.jobRunUID = jobRunUID
      this.taskRunUID = taskRunUID
    }

  /**
   * An interim without processId is keyed by its component. Row propagation happens under the same
   * lock as the append.
   */
  def updateInterims(interim: LInterimContent): Unit =
    synchronized {
      this.interims.append(interim)
      val interimProcessId = interim.processId.getOrElse(interim.component)
      updateConnectingGemRows(interimProcessId, interim)
    }

  /**
   * The status changes only when the new one ranks higher. The timing and row counts are always
   * overwritten, even with None.
   */
  def updateMetrics(status: PipelineStatus, rowsRead: Option[Long], rowsWritten: Option[Long], timeTaken: Option[Long]): Unit =
    synchronized {
      if(PipelineStatus.isStatusHigherThanPreviousStatus(this.status, status)) {
        this.status = status
      }
      this.timeTaken   = timeTaken
      this.rowsRead    = rowsRead
      this.rowsWritten = rowsWritten
    }

  /**
   * Overwrites the timing, output, state and exception of a known process; stdout and stderr are
   * replaced, not appended. Unknown process ids and a missing map leave the state unchanged.
   */
  def updateGemProgress(process: String, startTime: Long, endTime: Option[Long], stdout: Option[List[TimestampedOutput]], stderr: Option[List[TimestampedOutput]], state: String, exception: Option[SerializableException]): Unit = {

    this.synchronized {

      this.processToGemMap = this.processToGemMap.map { processMap =>
        processMap.get(process) match {
          case Some(gemProgress) =>
            val updatedGemProgress =
              gemProgress.copy(
                startTime = Some(startTime),
                endTime = endTime,
                stdout = stdout,
                stderr = stderr,
                state = Some(state),
                exception = exception
              )

            processMap.updated(process, updatedGemProgress)
          case None => processMap
        }
      }
    }
  }

  /**
   * Runs under the lock held by updateInterims. First pass: raises numRows on downstream input
   * edges that come from this process's port. Second pass: raises the process's own matching
   * output edges and numRowsOutput. Example: an interim of 100 rows on p1's port "out" lifts p2's
   * edge from 40 to 100. A later interim of 30 on the same port leaves it at 100.
   */
  private def updateConnectingGemRows(interimProcess: String, interim: LInterimContent): Unit = {
    val outPortId = interim.port
    val numRecords: Option[Long] = interim.numRecords
    // A missing count compares as 0, so it never wins the greater-than tests below.
    val interimsRows = numRecords.getOrElse(0L)

    val interimProcessGemName: Option[String] = this.processToGemMap.flatMap(_.get(interimProcess)).map(_.gemName)
    // The interim carries a port id, but edges refer to port slugs, so the id is turned into the
    // slug of the matching output port.
    val interimPortSlug: Option[String] = this.processes
      .flatMap(m => m.get(interimProcess))
      .flatMap(_.ports.outputs.find(_.id == outPortId))
      .map(_.slug)
    val outputProcessesToInterim: Set[String] = this.processToOutputProcessMap.flatMap(_.get(interimProcess)).toSeq.flatten.toSet

    val updatedInputGemsOfOutputProcesses: Option[Map[String, GemProgress]] = this.processToGemMap.map {
      _.map {
        case (currentProcess, gemProgress) =>
          if (outputProcessesToInterim(currentProcess)) {
            val inputGemsWithRows = gemProgress.inputGems.map { gem =>
              val inputGemRows = gem.numRows match {
                case Some(r) => r
                case _       => 0L
              }

              // An edge matches only when both the source gem name and the source port slug agree,
              // and the new count is strictly greater.
              if (gem.gemName == interimProcessGemName && gem.fromPort == interimPortSlug && interimsRows > inputGemRows) {
                gem.copy(numRows = numRecords)
              } else {
                gem
              }
            }
            (currentProcess, gemProgress.copy(inputGems = inputGemsWithRows))
          } else {
            (currentProcess, gemProgress)
          }
      }
    }

    this.processToGemMap = updatedInputGemsOfOutputProcesses.map { processMap =>
      processMap.get(interimProcess) match {
        case Some(gemProgress) =>
          // The larger of the two counts when both are known, otherwise whichever one is present.
          val currentGemRows = (numRecords, gemProgress.numRowsOutput) match {
            case (Some(r1), Some(r2)) => Some(r1.max(r2))
            case (_, _)               => numRecords.orElse(gemProgress.numRowsOutput)
          }

          val outputGemsWithRows = gemProgress.outputGems.map { gem =>
            (gem.fromPort, interimPortSlug) match {
              // Only output edges that leave from the interim's port are updated, with the same
              // strictly-greater rule.
              case (Some(from), Some(out)) if from == out => {
                if (interimsRows > gem.numRows.getOrElse(0L)) {
                  gem.copy(numRows = numRecords)
                } else {
                  gem
                }
              }
              case (_, _) => gem
            }
          }

          processMap.updated(
            interimProcess,
            gemProgress.copy(
              outputGems = outputGemsWithRows,
              numRowsOutput = currentGemRows
            )
          )
        case None => processMap
      }
    }
  }

  /**
   * Reads the package path from the Spark conf key and loads that package's files from the
   * classpath. None when the key is unset.
   */
  private def getPipelineCode: Option[RecursiveDirectoryContent] = {
    spark.conf
      .getOption(MetricsCollector.SparkConfPipelinePackageKey)
      .flatMap { packagePath =>
        CommonUtils.PipelineCodeFromClassPath.readPackage(packagePath)
      }
  }

  /**
   * Persists the run and returns PipelineRunsService's result. It returns (Nil, Nil) when the
   * workflow JSON is unavailable and rethrows every other failure. The default runConfigs is
   * looked up each time the method is called without that argument.
   */
  def offload(interimDetails: List[(InterimKey, DataFrame)] = Nil,
              runConfigs: Option[RunConfigStore.PortConfig] = RunConfigStore.getConfigForSparkSession(spark)): (List[ComponentRuns], List[String]) = synchronized {

    logger.info("Starting offload at {}", LocalDateTime.now().toString)

    // Counts distinct port ids only, so interims on equally named ports in different components
    // count once.
    val numActualInterims   = this.interims.map(interim => interim.port).distinct.size
    // The expected count is capped at the number of interims that InterimStore reports as
    // executed.
    val numExpectedInterims = this.expectedInterims.map(interim => interim.port).distinct.size.min(InterimStore(spark).interimSummary().executed.size)

    val logs: StringBuilder = new StringBuilder()
    // In this branch logs stays empty, so an empty string is compressed and stored.
    if (numExpectedInterims == 0 || numActualInterims == numExpectedInterims) {
      // no interims expected, or all expected interims were captured
    } else {
      // Pairs each key with its component name, or "" when the component is unknown, for the
      // missing-interims message.
      val expectedInterimComponents = this.expectedInterims.map(interim => interim -> processToComponentNameMap.get(interim.component).fold("")(_.componentName)).toSet
      val actualInterimComponents   = this.interims.map(interim => InterimKey(interim.subgraph, interim.component, interim.port) -> processToComponentNameMap.get(interim.component).fold("")(_.componentName)).toSet

      logger.error(s"Expected ports -> ${this.expectedInterims.map(_.port).distinct}")
      logger.error(s"Actual ports -> ${this.interims.map(_.port).distinct}")
      logger.error(s"Uh oh! Expected interims on $numExpectedInterims ports, got $numActualInterims")
      logger.error(s"Components where interims were missing ${expectedInterimComponents.map(_._1) -- actualInterimComponents.map(_._1)}")
      logger.error(s"Logical plan details for all dataframes where interims are missing")
      // Logs the logical plan of every supplied dataframe whose key is not among the captured
      // interims.
      interimDetails.filterNot(x => actualInterimComponents.map(_._1).contains(x._1)).foreach{
        case (interimKey, df) => logger.error(s"$interimKey ->\n${df.logicalPlan}")
      }

      // Outside Databricks nothing is read. Any non-fatal failure while reading is logged and
      // otherwise ignored, so it does not stop the offload.
      try if (isDatabricksEnvironment(spark)) {
        // the driver log file location is known only on databricks
        val f: File = new File("/databricks/driver/logs/log4j-active.log")
        // Loads the entire active driver log into memory; it is compressed later and stored with
        // the run.
        FileUtils.readLines(f, Charset.defaultCharset()).asScala.foreach(l => logs.append(l).append('\n'))
      } else {
        logs.append("")
      } catch {
        case Retry.NonFatal(exception) =>
          logger.warn(s"Could not read logs from dbfs path", exception)
      }
    }

    logger.info(s"Storage details: ${this.storageMetadata}")
    logger.info(s"In memory state before offloading metrics\n ${this.toString}")
    logger.info(s"Inserting pipeline run id $uuid for pipeline ${this.pipelineURI}")
    // Marks the Spark jobs started by this write with the instrumentation job id and description.
    spark.withProphecyJob(MetricsCollector.InstrumentationJobId) {
      spark.withJobDescription(MetricsCollector.InstrumentationJobDescription) {
        Try {
          // The missing-metadata exception is thrown inside the Try, so it reaches the generic
          // Failure case and is rethrown.
          PipelineRunsService(spark, this.storageMetadata.getOrElse(throw new Exception(s"storage metadata expected to be initialized")))
            .addRecursive(
              uid = Some(uuid),
              pipelineURI = this.pipelineURI,
              jobURI = this.jobURI,
              jobRunUID = this.jobRunUID,
              taskRunUID = this.taskRunUID,
              status = this.status,
              submissionTime = Some(this.submissionTime),
              fabricUID = this.fabricUID,
              timeTaken = this.timeTaken,
              rowsRead = this.rowsRead,
              rowsWritten = this.rowsWritten,
              runType = this.runType,
              createdBy = this.createdBy,
              code = this.code,
              interims = this.interims.toList,
              branch = this.branch,
              expectedInterims = numExpectedInterims,
              actualInterims = numActualInterims,
              logs = compress(logs.toString),
              pipelineConfigOpt = this.pipelineConfig,
              gemProgressMap = this.processToGemMap,
              runConfigs = runConfigs
            )

        } match {
          // Only this failure is swallowed; the caller gets empty lists instead of an exception.
          case Failure(e: UnavailableWorkflowJsonException) =>
            logger.error(
              s"Offload failed at ${System.currentTimeMillis()} because of UnavailableWorkflowJson failure for pipelineId ${this.pipelineURI} and spark-conf for path ${MetricsCollector
                .getSparkProperty(MetricsCollector.SparkConfPackagesPath, spark)} ",
              e
            )
            (Nil, Nil)
          case Failure(e) =>
            logger.error(s"Offload failed at ${System.currentTimeMillis()}", e)
            throw e
          case Success(v) =>
            logger.error(s"Successfully executed offload ${System.currentTimeMillis()}")
            v
        }
      }
    }
  }

  /**
   * Used for the pre-offload log line. It prints the gem progress as pretty JSON and lists the
   * code's file names, not their contents.
   */
  override def toString(): String =
    s"""(
       |uuid = ${this.uuid}
       |pipelineURI = ${this.pipelineURI}
       |jobURI = ${this.jobURI}
       |jobRunUID = ${this.jobRunUID}
       |taskRunUID = ${this.taskRunUID}
       |status = ${this.status}
       |fabricUID = ${this.fabricUID}
       |timeTaken = ${this.timeTaken}
       |rowsRead = ${this.rowsRead}
       |rowsWritten = ${this.rowsWritten}
       |runType = ${this.runType}
       |createdBy = ${this.createdBy}
       |gemsInPipeline = ${this.slugToProcessIdMap.toList.flatMap(_.keys).mkString("[", ", ", "]")}
       |gemsProgress = ${this.processToGemMap.toList.flatMap(_.values.map(gem => Json.prettyPrint(Json.toJson(gem)))).mkString("[", ", ", "]")}
       |  -- number of files = ${this.code.fold(0)(_.size)}
       |     file names - ${this.code.toList.flatMap(_.keys).mkString("[", ", ", "]")}
       |  -- number of interims = ${this.interims.size}  
       |)""".stripMargin

}
