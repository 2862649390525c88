package org.apache.spark.sql

import java.sql.Timestamp

import play.api.libs.json.{Json, OFormat}

/**
  * ***************************************************************************
  * ***************************************************************************
  * * package contains all the case classes representing output dataframes
  * * each case class represents a particular entity and provides all the atts
  * * of entity as attributes of case class
  * ***************************************************************************
  * ***************************************************************************
  */
package object executionmetrics {

  /**
   * Fields common to both run shapes, so code can read ids, expiry and creation data from either.
   */
  trait ExecutionMetricsEntity {
    val uid: String
    val fabric_uid: String
    val pipeline_uri: String
    val expired: Option[Boolean]
    val created_at: Option[Timestamp]
    val created_by: String
  }

  /* Component run together with its status */
  case class ComponentRunsWithStatus(uid: String,
                                     component_uri: String,
                                     pipeline_run_uid: String,
                                     pipeline_uri: String,
                                     fabric_uid: String,
                                     component_name: String,
                                     interim_component_name: String,
                                     records: Option[Long] = None,
                                     bytes: Option[Long] = None,
                                     partitions: Option[Long] = None,
                                     created_at: Option[Timestamp] = None,
                                     created_by: String,
                                     component_type: String,
                                     interim_out_port: String,
                                     interim_subgraph_name: String,
                                     interim_process_id: String,
                                     expired: Option[Boolean] = Some(false),
                                     status: Option[String],
                                     job_uri: Option[String] = None,
                                     run_type: Option[String] = None,
                                     branch: Option[String] = None)
    extends ExecutionMetricsEntity

  object ComponentRunsWithStatus{
    /**
     * The macro takes JSON keys from the constructor parameter names, so renaming a field renames
     * its key. Option fields read a missing key as None. Constructor defaults are not applied when
     * reading, so an absent expired becomes None, not Some(false).
     */
    implicit val componentRunsFormat: OFormat[ComponentRunsWithStatus] = Json.format[ComponentRunsWithStatus]
  }

  /* Component run with its status, Interim is a column here */
  case class ComponentRunsWithStatusAndInterims(uid: String,
                                                component_uri: String,
                                                pipeline_run_uid: String,
                                                pipeline_uri: String,
                                                fabric_uid: String,
                                                component_name: String,
                                                interim_component_name: String,
                                                records: Option[Long] = None,
                                                bytes: Option[Long] = None,
                                                partitions: Option[Long] = None,
                                                created_at: Option[Timestamp] = None,
                                                created_by: String,
                                                component_type: String,
                                                interim_out_port: String,
                                                interim_subgraph_name: String,
                                                interim_process_id: String,
                                                expired: Option[Boolean] = Some(false),
                                                status: Option[String],
                                                interim: Option[String]= None,
                                                job_uri: Option[String] = None,
                                                run_type: Option[String] = None)
    extends ExecutionMetricsEntity

  object ComponentRunsWithStatusAndInterims{

    /**
     * This shares its name with the format in ComponentRunsWithStatus. Each sits in its own
     * companion and is found through implicit scope, so the two never clash.
     */
    implicit val componentRunsFormat: OFormat[ComponentRunsWithStatusAndInterims] = Json.format[ComponentRunsWithStatusAndInterims]

    /**
     * With interims left as None, the result's interim is None and every other field is copied
     * from the run unchanged.
     */
    def from(run: ComponentRunsWithStatus, interims: Option[String] = None ): ComponentRunsWithStatusAndInterims = {

      // Arguments are positional, so their order must follow the constructor. Interim goes between
      // status and job_uri. Several neighbours share a type (String or Option[String]), so a swap
      // still compiles and silently moves a value into the wrong column. The run's branch has no
      // field here and is dropped.
      ComponentRunsWithStatusAndInterims(
        run.uid,
        run.component_uri,
        run.pipeline_run_uid,
        run.pipeline_uri,
        run.fabric_uid,
        run.component_name,
        run.interim_component_name,
        run.records,
        run.bytes,
        run.partitions,
        run.created_at,
        run.created_by,
        run.component_type,
        run.interim_out_port,
        run.interim_subgraph_name,
        run.interim_process_id,
        run.expired,
        run.status,
        interims,
        run.job_uri,
        run.run_type
      )

    }

  }

}
