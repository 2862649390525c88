/*
 * Provides the default presence check, where the search continues in each child of the plan being
 * searched.
 */
package io.prophecy.libs.lineage

import org.apache.spark.sql.catalyst.plans.logical.LogicalPlan

trait DefaultPlanExists[T <: LogicalPlan] extends LogicalPlanParser[T] {
  override def isPlanPresent(plan1: LogicalPlan, plan2: T): List[(LogicalPlan, LogicalPlan)] = {
    defaultIsPlanPresent(plan1, plan2)
  }
}
