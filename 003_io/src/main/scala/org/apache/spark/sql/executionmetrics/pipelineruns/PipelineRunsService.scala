/*
 * Records a pipeline run and its component runs in metrics storage, and reads stored runs back.
 * addRecursive takes the workflow code (given, or found in packaged files named by Spark
 * properties), parses its graph into component details, builds a PipelineRuns row, derives read
 * and written row counts from interims and gem progress, saves the row through the DAO and then
 * passes the component runs to ComponentRunService. Graph parsing recurses into group processes,
 * and each Target gem is traced back across group boundaries to the node feeding it. The lookup,
 * expire, refresh and config methods pass straight through to PipelineRunsDAO.
 */
package org.apache.spark.sql.executionmetrics.pipelineruns

import com.typesafe.scalalogging.LazyLogging
import io.prophecy.libs.core.RecursiveDirectoryContent
import io.prophecy.libs.core.workflow._

import io.prophecy.libs.core.interim.LInterimContent
import io.prophecy.libs.jsonrpc.Filters
import io.prophecy.libs.metadata.{checkIfEntitiesAreSame, parseURI}
import org.apache.spark.sql.{DataFrame, MetricsCollector, RunConfigStore, SparkSession}
import org.apache.spark.sql.event.{PipelineStatus, RunType}
import org.apache.spark.sql.event.metadata.{ComponentDetails, DatasetType}
import org.apache.spark.sql.executionmetrics._
import org.apache.spark.sql.executionmetrics.componentruns.ComponentRunService
import org.apache.spark.sql.executionmetrics.evolutions.StorageMetadata
import org.apache.spark.sql.executionmetrics.InMemoryStore.GemProgress
import play.api.libs.json.Json

import java.sql.Timestamp
import java.util.UUID.randomUUID
import scala.annotation.tailrec
import scala.collection.JavaConverters._
import scala.util.{Failure, Success, Try}

object PipelineRunsService {

  /**
   * Builds the component service and the DAO from the same session and storage metadata, so both
   * write to the same storage.
   */
  def apply(spark: SparkSession, storageMetadata: StorageMetadata): PipelineRunsService =
    new PipelineRunsService(ComponentRunService(spark, storageMetadata), new PipelineRunsDAO(spark, storageMetadata), spark)

}

class PipelineRunsService(componentService: ComponentRunService, dao: PipelineRunsDAO, spark: SparkSession) extends LazyLogging {

  val SubgraphLiteral = "Subgraph"

  def getByID(uid: String, filters: Filters, getExpiredRuns: Boolean = false): PipelineRuns = dao.getByID(uid, filters, getExpiredRuns)

  def getByPipelineID(pipelineURI: String, limit: Int = 100, filters: Filters): Seq[PipelineRuns] =
    dao.getByPipelineID(pipelineURI, limit, filters)

  def getByJobID(jobURI: String, limit: Int = 100, filters: Filters): Seq[PipelineRuns] =
    dao.getByJobId(jobURI, limit, filters)

  def getByTaskRunJobRunAndJobId(
    taskRunUID: String,
    jobRunUID:  String,
    jobURI:     Option[String],
    filters:    Filters
  ): PipelineRuns =
    dao.getByTaskRunJobRunAndJobId(taskRunUID, jobRunUID, jobURI, filters)

  /**
   * Always returns Some: even with both inputs None, a Config is still serialized. The port
   * configs are first turned into a JSON string, which is then stored as a string field inside the
   * outer Config JSON.
   */
  private def getAllConfigs(pipelineConfigOpt: Option[String], runConfigs: Option[RunConfigStore.PortConfig]): Option[String] = {
    val runConfigsOpt: Option[String] = runConfigs
      .map(confs => Json.toJson(confs.portConfigs).toString())
    Some(Json.toJson(Config(pipelineConfigOpt, runConfigsOpt)).toString())
  }

  // scalastyle:off argcount
  def addRecursive(
    uid:             Option[String],
    pipelineURI:     String,
    jobURI:          Option[String],
    jobRunUID:       String,
    taskRunUID:      String,
    status:          PipelineStatus,
    submissionTime:  Option[Long],
    fabricUID:       String,
    timeTaken:       Option[Long] = None,
    rowsRead:        Option[Long] = None,
    rowsWritten:     Option[Long] = None,
    runType:         RunType,
    createdBy:       String,
    code:            Option[RecursiveDirectoryContent],
    interims:        List[LInterimContent],
    branch:          String,
    expectedInterims: Int,
    actualInterims:   Int,
    logs:            String,
    pipelineConfigOpt: Option[String] = None,
    gemProgressMap:    Option[Map[String, GemProgress]] = None,
    runConfigs:        Option[RunConfigStore.PortConfig] = None
  ): (List[ComponentRuns], List[String]) = {
    // An empty code map counts the same as None. Both fall back to searching the packaged files,
    // which throws UnavailableWorkflowJsonException when no package matches.
    val pipelineCode = code match {
      case Some(value) if value.nonEmpty => value
      case _                             => fetchCodeForPipeline(pipelineURI)
    }
    // The first element of the parsed URI is used as a project id and added to every component
    // URI. If parsing gives nothing, the URIs are left unchanged.
    val optionalProjectId = parseURI(pipelineURI).map(_._1.toString)
    // parseGraph raises an error if the code has no workflow config file, so the run is never
    // saved without a graph.
    val allComponentDetails = parseGraph(pipelineCode, gemProgressMap).map(_.addProjectIdToComponentUri(optionalProjectId))
    // A component gets one detail per output port, so a Source with two output ports puts its URI
    // into the list twice.
    val inputDatasets = allComponentDetails
      .filter(_.componentType.contentEquals(DatasetType.Source.entryName))
      .map(_.componentURI)
    val outputDatasets = allComponentDetails
      .filter(_.componentType.contentEquals(DatasetType.Target.entryName))
      .map(_.componentURI)

    // A missing uid gets a random UUID, and a missing submission time becomes the current time.
    // The row counts set here are placeholders that are replaced below.
    val pipelineRun = PipelineRuns(
      uid = uid.getOrElse(randomUUID.toString),
      pipeline_uri = pipelineURI,
      job_uri = jobURI,
      job_run_uid = jobRunUID,
      task_run_uid = taskRunUID,
      status = status.entryName,
      fabric_uid = fabricUID,
      time_taken = timeTaken,
      rows_read = rowsRead,
      rows_written = rowsWritten,
      created_at = submissionTime.map(new Timestamp(_)).orElse(Some(currentTimestamp())),
      created_by = createdBy,
      run_type = runType.entryName,
      input_datasets = Some(inputDatasets.asJava.toArray(Array.ofDim[String](inputDatasets.size))),
      output_datasets = Some(outputDatasets.asJava.toArray(Array.ofDim[String](outputDatasets.size))),
      workflow_code = Some(pipelineCode),
      expired = Some(false),
      branch = Some(branch),
      pipeline_config = getAllConfigs(pipelineConfigOpt, runConfigs),
      expected_interims = Some(expectedInterims),
      actual_interims = Some(actualInterims),
      logs = Some(logs)
    )

    // Runs are built from the component details and the unenriched run, then merged with the
    // interim data in a second step.
    val runs0 = ComponentRuns.createEntity(allComponentDetails, pipelineRun, createdBy)
    val runs  = ComponentRuns.createEntity(runs0, interims)

    // Only Source runs with records take part, but each one prefers num_rows_output. Example: runs
    // with (num_rows_output 10, records 7) and (None, 5) give 10 + 5 = 15. If no Source run has
    // records, the caller's rowsRead is kept.
    val interimBasedRowsRead = {
      val list = runs.filter(run => run.component_type == DatasetType.Source.entryName && run.records.isDefined)
      if (list.isEmpty) {
        rowsRead
      } else {
        Some(list.flatMap(run => run.num_rows_output.orElse(run.records)).sum)
      }
    }
    // Needs both interims and a non-empty gem progress map. It sums numRows over every input gem
    // of every Target gem. Example: one target fed by inputs of 3 and 4 rows and another fed by 5
    // rows gives 12.
    val interimBasedRowsWritten = {
      if (interims.nonEmpty && gemProgressMap.exists(_.nonEmpty)) {
        val targetGems = gemProgressMap.getOrElse(Map.empty).values.filter(_.gemType == DatasetType.Target.entryName)
        Some(targetGems.map(_.inputGems.flatMap(_.numRows.toSeq).sum).sum)
      } else {
        None
      }
    }
    // forall is true for None as well as Some(0), so either one falls back to summing records of
    // Target runs. If no Target run has records, the caller's rowsWritten is used.
    val finalRowsWritten = if (interimBasedRowsWritten.forall(_ == 0)) {
      val list = runs.filter(run => run.component_type == DatasetType.Target.entryName && run.records.isDefined)
      if (list.isEmpty) {
        rowsWritten
      } else {
        Some(list.flatMap(run => run.records).sum)
      }
    } else {
      interimBasedRowsWritten
    }
    val statsEnrichedPipelineRun = pipelineRun.copy(rows_read = interimBasedRowsRead, rows_written = finalRowsWritten)

    // The pipeline row is stored before its component runs. The method's result is whatever
    // ComponentRunService.addRecursive returns.
    dao.add(statsEnrichedPipelineRun)
    addComponentRuns(runs, statsEnrichedPipelineRun, interims, createdBy)
  }

  // scalastyle:on argcount

  private def addComponentRuns(
    componentRuns: List[ComponentRuns],
    pipelineRun:   PipelineRuns,
    interims:      List[LInterimContent],
    createdBy:     String
  ) =
    componentService.addRecursive(pipelineRun, componentRuns, interims, createdBy)

  /**
   * Tries the package map in the Spark conf first, then every file listed in the jar and py-file
   * properties. It throws if neither source yields a workflow config that matches the pipeline
   * URI.
   */
  private def fetchCodeForPipeline(pipelineURI: String): RecursiveDirectoryContent = {
    logger.warn("Trying to fetch code for pipeline {}. There was some error in getting it from class path", pipelineURI)

    // List.map is strict, so every candidate path is extracted before collectFirst picks the first
    // archive whose workflow config names this pipeline.
    def extractFile(filePaths: List[String]) =
      filePaths
        .map(p =>
          ZipFileExtractor.extract(p) -> p
        )
        .collectFirst {
          case (files, workflowPackagePath) if doesPackageMatchPipelineUri(files, workflowPackagePath) => files
        }

    def doesPackageMatchPipelineUri(
      files:               Either[Throwable, List[FileContent]],
      workflowPackagePath: String
    ) =
      // A path that fails to extract is logged and skipped rather than ending the search.
      files match {
        case Right(files) =>
          files
            .find(file => FileContent.isWorkflowConfig(file.path))
            .exists(
              file =>
                Try((Json.parse(file.content) \ "metainfo" \ "uri").as[String]) match {
                  case Failure(_)     => false
                  case Success(value) => checkIfEntitiesAreSame(value, pipelineURI)
                }
            )

        case Left(error) =>
          logger.error(s"No workflow json in path $workflowPackagePath", error)
          false
      }

    // The property holds a JSON object that maps names to archive paths. If a name matches, that
    // archive's extraction result is used even if it failed, and the jar scan is skipped. The scan
    // runs only when the property is absent or no name matches.
    val content = MetricsCollector
      .getSparkProperty(MetricsCollector.SparkConfPackagesPath, spark)
      .flatMap(value =>
        Json
          .parse(value)
          .as[Map[String, String]]
          .collectFirst { case (name, filePath) if checkIfEntitiesAreSame(name, pipelineURI) => ZipFileExtractor.extract(filePath) }
      )
      .getOrElse {
        val jars            = MetricsCollector.getSparkProperty("spark.jars", spark).toList
        val submitPyFiles   = MetricsCollector.getSparkProperty("spark.submit.pyFiles", spark).toList
        val yarnDistPyFiles = MetricsCollector.getSparkProperty("spark.yarn.dist.pyFiles", spark).toList
        val prophecyPackages = MetricsCollector.getSparkProperty("spark.prophecy.packages", spark).toList
        // Each property may list several comma-separated paths, and empty entries are dropped.
        // Example: "a.jar,,b.whl" gives a.jar and b.whl.
        val allFiles = (jars ++ submitPyFiles ++ yarnDistPyFiles ++ prophecyPackages)
          .flatMap(_.split(",").toList)
          .filter(_.nonEmpty)

        // When no archive matches, a Left is built whose message lists the raw value of each
        // property.
        extractFile(allFiles).getOrElse(
          Left(new Exception(s"""
                     |No workflow json in paths spark.jars ${MetricsCollector.getSparkProperty("spark.jars", spark)},
                     |spark.submit.pyFiles ${MetricsCollector.getSparkProperty("spark.submit.pyFiles", spark)},
                     |spark.yarn.dist.pyFiles ${MetricsCollector.getSparkProperty("spark.yarn.dist.pyFiles", spark)},
                     |spark.prophecy.packages ${MetricsCollector.getSparkProperty("spark.prophecy.packages", spark)} 
                     |""".stripMargin))
        )
      }

    content match {
      // Flattens the extracted files into a map from path to content, the same shape as code
      // passed in by the caller.
      case Right(files) => files.map(file => file.path -> file.content).toMap
      case Left(err)    => throw new UnavailableWorkflowJsonException(s"No workflow json in paths ${err.getMessage}", err)
    }
  }

  /**
   * Only the first workflow config entry in the code map is parsed, and the top level is labelled
   * "graph".
   */
  private def parseGraph(code: RecursiveDirectoryContent, gemProgressMap: Option[Map[String, GemProgress]]): List[ComponentDetails] =
    code
      .collectFirst {
        case (path, content) if FileContent.isWorkflowConfig(path) =>
          getComponentDetails(Json.parse(content).as[WorkflowGraph], "graph", gemProgressMap)
      }
      .getOrElse(error("No workflow json in paths"))

  /**
    * Collects the component details of every process in the graph, descending into subgraphs.
    * For a Target gem the interim details point to the node feeding its first input port,
    * following the connection into subgraphs when the source is a subgraph.
    */
  private def getComponentDetails(pGraph: HasProcessesConnectionsPorts, subgraphName: String, gemProgressMap: Option[Map[String, GemProgress]]): List[ComponentDetails] = {
    // Keys connections by their target port. If two connections share a target port, the later one
    // wins.
    val targetPortConnectionProcessMap: Map[String, WorkflowEdge] =
      pGraph.connections.map(connection => connection.targetPort -> connection).toMap
    pGraph.processes.flatMap {
      // A group becomes its own interim node in the enclosing subgraph, and its inner processes
      // are then collected under the group's slug as the subgraph name.
      case (processID, process: WorkflowGroup) =>
        val nodeSubgraphName     = process.metadata.slug
        val subgraph             = process
        val componentName        = process.metadata.slug
        val componentType        = process.component
        val componentURI         = s"1/components/$componentName"
        val (interimSubgraphName, interimNode, interimPorts) =
          (subgraphName, process, process.ports.outputs.map(_.id))
        val interimProcessID     = interimNode.id
        val interimComponentName = interimNode.metadata.slug
        val gemProgress = gemProgressMap.flatMap(_.get(processID))
        val subgraphComponent =
          // A component with no output ports still gets one detail, with an empty port id.
          if (interimPorts.isEmpty)
            List(ComponentDetails(componentURI, componentType, processID, componentName, interimProcessID, interimComponentName, interimSubgraphName, "", gemProgress))
          else
            interimPorts.map(
              ComponentDetails(componentURI, componentType, processID, componentName, interimProcessID, interimComponentName, interimSubgraphName, _, gemProgress)
            )
        subgraphComponent ::: getComponentDetails(subgraph, nodeSubgraphName, gemProgressMap)
      case (processID, process: WorkflowProcess) =>
        val componentName = process.metadata.slug
        val componentType = process.component
        val componentURI =
          // A datasetId property replaces the synthetic component URI, which lets dataset gems
          // share a URI across pipelines.
          process.properties.value
            .get("datasetId")
            .fold(s"1/components/$componentName")(_.as[String])
        val defaultInterimDetails = (subgraphName, process, process.ports.outputs.map(_.id))
        val (interimSubgraphName, interimNode, interimPorts) =
          if("Target".equals(process.component) && process.ports.inputs.nonEmpty){
            val (connection, graph, targetSubgraphName) = fetchTargetComponentSourcePort(targetPortConnectionProcessMap, pGraph, subgraphName, process.ports.inputs.head.id)
            connection match {
              // If the input port has no connection, or the source is not in the graph that was
              // reached, the Target falls back to reporting its own output ports.
              case Some(value) if graph.processes.contains(value.source) =>
                (targetSubgraphName, graph.processes(value.source), List(value.sourcePort))
              case _ => defaultInterimDetails
            }
          } else defaultInterimDetails
        val interimProcessID     = interimNode.id
        val interimComponentName = interimNode.metadata.slug
        val gemProgress = gemProgressMap.flatMap(_.get(processID))
        if (interimPorts.isEmpty)
          List(ComponentDetails(componentURI, componentType, processID, componentName, interimProcessID, interimComponentName, interimSubgraphName, "", gemProgress))
        else
          interimPorts.map(ComponentDetails(componentURI, componentType, processID, componentName, interimProcessID, interimComponentName, interimSubgraphName, _, gemProgress))
    }.toList
  }

  /**
   * Follows the connection into a Target's input port. When its source is a group, it searches
   * that group's inner connections for one whose target port is the group's output port, recursing
   * through nested groups. Example: Target p1 ← group G port o1, with inner edge X → o1, returns
   * (that edge, G, G's slug).
   */
  @tailrec
  private def fetchTargetComponentSourcePort(targetPortConnectionProcessMap: Map[String, WorkflowEdge],
                                             pGraph: HasProcessesConnectionsPorts, subgraphName: String,
                                             port: String): (Option[WorkflowEdge], HasProcessesConnectionsPorts, String) = {
    val connection = targetPortConnectionProcessMap.get(port)
    val sourceNode = connection.flatMap(c => pGraph.processes.get(c.source))
    sourceNode match {
      case Some(process:WorkflowGroup) =>
        val sourceNodeSubgraphName = process.metadata.slug
        val subgraphTargetPortSourceProcessMap: Map[String, WorkflowEdge] =
          process.connections.map(connection => connection.targetPort -> connection).toMap
        // connection is defined here because sourceNode could only be found through it.
        fetchTargetComponentSourcePort(subgraphTargetPortSourceProcessMap, process, sourceNodeSubgraphName, connection.get.sourcePort)
      case _ => (connection, pGraph, subgraphName)
    }
  }

  def expire(uid: String, filters: Filters): DataFrame =
    dao.expire(uid, filters)

  def historicalView(pipelineUID: String, runId: String, filters: Filters): PipelineRuns = {
    // Passes an empty string as the third DAO argument.
    dao.historicalView(pipelineUID, runId, "", filters)
  }

  def refresh(): Unit = dao.refresh()

  def getRunConfigs(runId: String, updatedBy: String, filters: Filters): Option[String] =
    dao.getRunConfigs(runId, updatedBy, filters)

}
