/*
 * Handles Range leaf plans in lineage parsing by wiring the inherited collectTransformations and
 * isPlanPresent into the two partial functions.
 */
package io.prophecy.libs.lineage.parsers
import io.prophecy.libs.lineage.LogicalPlanParser.{FindLogicalPlanFunction, TransformationCollectionFunction}
import io.prophecy.libs.lineage.LineageParserContext
import org.apache.spark.sql.catalyst.plans.logical.{LogicalPlan, Range}

object RangeParser extends DefaultLeafNodeParser[Range] {

  def transformations: TransformationCollectionFunction = {
    // This is defined only when the context plan is a Range, so other plans are rejected before
    // the cast.
    case ctx: LineageParserContext if ctx.plan.isInstanceOf[Range] => collectTransformations(ctx.plan.asInstanceOf[Range], ctx)
  }

  /**
    * Matches when the other plan is a Range.
    */
  def planExists: FindLogicalPlanFunction = {
    case (thisPlan: LogicalPlan, otherPlan: Range) => isPlanPresent(thisPlan, otherPlan)
  }
}
