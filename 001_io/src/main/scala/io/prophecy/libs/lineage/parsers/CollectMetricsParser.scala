/*
 * Handles Spark CollectMetrics nodes in lineage parsing by passing them to inherited helpers that
 * collect transformations and check whether a plan is present.
 */
package io.prophecy.libs.lineage.parsers

import io.prophecy.libs.lineage.LogicalPlanParser.{
  FindLogicalPlanFunction,
  TransformationCollectionFunction
}
import io.prophecy.libs.lineage.{DefaultPlanExists, LineageParserContext}
import org.apache.spark.sql.catalyst.plans.logical.{CollectMetrics, LogicalPlan}

object CollectMetricsParser
    extends DefaultPlanExists[CollectMetrics]
    with DefaultUnaryNodeTransformation[CollectMetrics] {

  def transformations: TransformationCollectionFunction = {
    // Only contexts whose plan is a CollectMetrics match, so this partial function is undefined
    // for every other plan.
    case ctx @ LineageParserContext(_, p: CollectMetrics, _, _, _, _) =>
      collectTransformations(p, ctx)
  }

  override def planExists: FindLogicalPlanFunction = {
    // Matches only when the tuple's second element is a CollectMetrics.
    case (plan: LogicalPlan, metrics: CollectMetrics) =>
      isPlanPresent(plan, metrics)
  }

}
