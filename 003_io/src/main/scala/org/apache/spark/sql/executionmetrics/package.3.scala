package org.apache.spark.sql

import io.prophecy.libs.core.interim.LInterimContent
import org.apache.spark.sql.event.metadata.ComponentDetails
import org.apache.spark.sql.prophecy.StoredSerializableException
import org.apache.spark.sql.prophecy.util.CommonUtils

import java.sql.Timestamp
import java.util.UUID

package object executionmetrics {

  trait ExecutionMetricsEntity {
    def uid: String
    def fabric_uid: String
    def pipeline_uri: String
    def expired: Option[Boolean]
    def created_at: Option[Timestamp]
    def created_by: String
  }

  /**
   * records, bytes and partitions stay None until the interim overload of createEntity fills them.
   * expired defaults to Some(false).
   */
  case class ComponentRuns(
    uid:                    String,
    component_uri:          String,
    pipeline_uri:           String,
    pipeline_run_uid:       String,
    fabric_uid:             String,
    component_name:         String,
    interim_component_name: String,
    component_type:         String,
    interim_subgraph_name:  String,
    interim_process_id:     String,
    interim_out_port:       String,
    created_at:             Option[Timestamp]               = None,
    created_by:             String,
    records:                Option[Long]                    = None,
    bytes:                  Option[Long]                    = None,
    partitions:             Option[Long]                    = None,
    expired:                Option[Boolean]                 = Some(false),
    run_type:               Option[String],
    job_uri:                Option[String],
    branch:                 Option[String]                  = None,
    gem_name:               Option[String],
    process_id:             Option[String],
    gem_type:               Option[String],
    input_gems:             Option[Seq[StoredGemEdge]],
    output_gems:            Option[Seq[StoredGemEdge]],
    in_ports:               Option[Seq[String]],
    out_ports:              Option[Seq[String]],
    num_rows_output:        Option[Long],
    stdout:                 Option[Seq[InMemoryStore.TimestampedOutput]],
    stderr:                 Option[Seq[InMemoryStore.TimestampedOutput]],
    start_time:             Option[Long],
    end_time:               Option[Long],
    state:                  Option[String],
    exception:              Option[StoredSerializableException]
  ) extends ExecutionMetricsEntity
  
  object ComponentRuns {
    /**
     * Builds one run per component detail, all tied to the given pipeline run.
     */
    def createEntity(
      allComponentDetails: List[ComponentDetails],
      pipelineRun:         PipelineRuns,
      createdBy:           String
    ): List[ComponentRuns] = {
      allComponentDetails.map { componentDetails =>
        // A fresh random uid on every call, so calling this twice for the same components yields
        // distinct rows.
        val uid                        = UUID.randomUUID.toString
        val componentUri               = componentDetails.componentURI
        val pipelineRunUid             = pipelineRun.uid
        val pipelineUri                = pipelineRun.pipeline_uri
        val fabricUid                  = pipelineRun.fabric_uid
        val componentName              = componentDetails.componentName
        val interimComponentName       = componentDetails.interimComponentName
        val componentType              = componentDetails.componentType
        val interimSubgraphName        = componentDetails.interimSubgraphName
        val interimProcessId           = componentDetails.interimProcessID
        val interimOutPortId           = componentDetails.interimOutPortID
        val createdByValue             = createdBy
        // Taken per component, so rows in one batch may differ by a few milliseconds.
        val createdAt: Option[Timestamp] = Option(new Timestamp(System.currentTimeMillis()))

        // Option turns a null run_type into None rather than Some(null).
        val runType:       Option[String] = Option(pipelineRun.run_type)
        val jobUri:        Option[String] = pipelineRun.job_uri
        val branch:        Option[String] = pipelineRun.branch
        // When gemProgress is absent, every gem field below is None. flatMap collapses fields that
        // are themselves optional into a single Option.
        val gemName = componentDetails.gemProgress.map(_.gemName)
        val processId = componentDetails.gemProgress.map(_.processId)
        val gemType = componentDetails.gemProgress.map(_.gemType)
        val inputGems = componentDetails.gemProgress.map(_.inputGems.map(_.toStoredGemEdge))
        val outputGems = componentDetails.gemProgress.map(_.outputGems.map(_.toStoredGemEdge))
        val inPorts = componentDetails.gemProgress.map(_.inPorts)
        val outPorts = componentDetails.gemProgress.map(_.outPorts)
        val numRowsOutput = componentDetails.gemProgress.flatMap(_.numRowsOutput)
        val stdout = componentDetails.gemProgress.flatMap(_.stdout)
        val stderr = componentDetails.gemProgress.flatMap(_.stderr)
        val startTime = componentDetails.gemProgress.flatMap(_.startTime)
        val endTime = componentDetails.gemProgress.flatMap(_.endTime)
        val state = componentDetails.gemProgress.flatMap(_.state)
        val exception = componentDetails.gemProgress.flatMap(_.exception.map(_.toStoredSerializableException))

        ComponentRuns(
          uid = uid,
          component_uri = componentUri,
          pipeline_uri = pipelineUri,
          pipeline_run_uid = pipelineRunUid,
          fabric_uid = fabricUid,
          component_name = componentName,
          interim_component_name = interimComponentName,
          component_type = componentType,
          interim_subgraph_name = interimSubgraphName,
          interim_process_id = interimProcessId,
          interim_out_port = interimOutPortId,
          created_at = createdAt,
          created_by = createdByValue,
          run_type = runType,
          job_uri = jobUri,
          branch = branch,
          gem_name = gemName,
          process_id = processId,
          gem_type = gemType,
          input_gems = inputGems,
          output_gems = outputGems,
          in_ports = inPorts,
          out_ports = outPorts,
          num_rows_output = numRowsOutput,
          stdout = stdout,
          stderr = stderr,
          start_time = startTime,
          end_time = endTime,
          state = state,
          exception = exception
        )
      }
    }

    // Merges interims per port and copies their record, byte and partition counts
    // onto the runs whose interim output port matches.
    def createEntity(
      componentRuns: List[ComponentRuns],
      interims:      List[LInterimContent]
    ): List[ComponentRuns] = {
      // Several runs may share one interim output port. All of them receive the same merged
      // counts.
      val componentRunsMetadata = componentRuns.map(run => run.interim_out_port -> run).groupBy(_._1).mapValues(_.map(_._2))
      // Keyed by uid so that the updated copies below replace their originals. Runs whose port has
      // no interim keep None counts.
      val finalEntity = CommonUtils.emptyMMap[String, ComponentRuns]
      componentRuns.foreach { run =>
        finalEntity.put(run.uid, run)
      }
      // Interims sharing a port are summed with their own `+` into one per port. `reduce` cannot
      // fail here because groupBy never yields an empty group. An empty interim list leaves every
      // run unchanged.
      val finalInterims = interims.groupBy(_.port).map {
        case (_, interimsList) =>
          interimsList.reduce(_ + _)
      }
      // An interim whose port matches no run is dropped. Each run has one port, so it is updated
      // at most once.
      finalInterims.foreach { interim =>
        val enhancedRuns = componentRunsMetadata
          .get(interim.port)
          .map(
            runs =>
              runs.map(
                run =>
                  run.copy(
                      records = interim.numRecords,
                      bytes = interim.bytesProcessed,
                      partitions = interim.numPartitions.map(_.toLong)
                  )
              )
          )
          .toList
          .flatten
        enhancedRuns.foreach(run ⇒ finalEntity.put(run.uid, run))
      }
      finalEntity.values.toList
    }
  }

}
