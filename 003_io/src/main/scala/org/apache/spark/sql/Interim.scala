/*
 * A single-child logical plan node that reports its child's output columns and row limit unchanged
 * while carrying extra labels, a row count, a stats flag and an optional run id.
 */
package org.apache.spark.sql

import org.apache.spark.sql.catalyst.expressions.Attribute
import org.apache.spark.sql.catalyst.plans.logical.{IgnoreCachedData, LogicalPlan, UnaryNode}

// an interim node that passes through the output of the child plan
case class Interim(outputFunction: InterimOutput,
                   subgraph: String, component: String, port: String,
                   subPath: String,
                   numRows: Int,
                   child: LogicalPlan,
                   detailedStats: Boolean = false,
                   runId: Option[String]) extends UnaryNode with IgnoreCachedData {
  override def output: Seq[Attribute] = child.output

  override def maxRows: Option[Long] = child.maxRows

  /**
   * Every other field is kept, so a tree rewrite swaps only the child.
   */
  override protected def withNewChildInternal(newChild: LogicalPlan): LogicalPlan =
    copy(child = newChild)

}
