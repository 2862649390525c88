/*
 * Declares a case-class Spark physical plan node whose execution behavior comes from the
 * InterimExec2 mix-in.
 */
package org.apache.spark.sql

import org.apache.spark.sql.execution.SparkPlan

case class InterimExec(
    outputFunction: InterimOutput,
    subgraph: String,
    component: String,
    port: String,
    subPath: String,
    child: SparkPlan,
    numRows: Int,
    detailedStats: Boolean,
    runId: Option[String],
    sparkSession: SparkSession) extends SparkPlan with InterimExec2 {

  /**
   * Plan rewrites swap only the child; copy keeps every other constructor setting unchanged.
   */
  override protected def withNewChildInternal(newChild: SparkPlan): SparkPlan =
    copy(child = newChild)

}
