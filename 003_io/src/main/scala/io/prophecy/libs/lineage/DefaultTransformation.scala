/*
 * Gives a parser the default of collecting nothing: no transformations and no further contexts to
 * visit for this plan.
 */
package io.prophecy.libs.lineage

import io.prophecy.libs.lineage.LogicalPlanParser.TransformCollectionResult
import org.apache.spark.sql.catalyst.plans.logical.LogicalPlan

trait DefaultTransformation[T <: LogicalPlan] extends LogicalPlanParser[T] {
  override def collectTransformations(plan: T, ctx: LineageParserContext): TransformCollectionResult = {
    noTransformations
  }
}
