/*
 * Lineage parser for Spark LogicalRelation scan nodes. Its partial functions match only
 * LogicalRelation plans and pass the work to the inherited collectTransformations and to
 * isPlanPresent.
 */
package io.prophecy.libs.lineage

import org.apache.spark.sql.execution.datasources.LogicalRelation

object LogicalRelationParser extends DefaultLogicalParser[LogicalRelation] {

  import LogicalPlanParser._

  def transformations: TransformationCollectionFunction = {
    case ctx: LineageParserContext if ctx.plan.isInstanceOf[LogicalRelation] =>
      collectTransformations(ctx.plan.asInstanceOf[LogicalRelation], ctx)
  }

  def planExists: FindLogicalPlanFunction = {
    // This case is undefined when plan1 is null or plan2 is not a LogicalRelation, so the caller's
    // partial-function chain falls through.
    case (plan1, plan2: org.apache.spark.sql.execution.datasources.LogicalRelation)
        if plan1 != null => // Look for the exact same scan table
      isPlanPresent(plan1, plan2)
  }
}
