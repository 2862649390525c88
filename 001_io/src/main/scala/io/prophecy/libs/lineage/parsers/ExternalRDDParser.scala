/*
 * Handles ExternalRDD leaf plans in lineage parsing. transformations turns each output column into
 * a column mapping from the input port to the output port through collectTransformations, and
 * planExists answers only when the target is an ExternalRDD.
 */
package io.prophecy.libs.lineage.parsers
import io.prophecy.libs.lineage.LogicalPlanParser.{FindLogicalPlanFunction, TransformationCollectionFunction}
import io.prophecy.libs.lineage.{LineageParserContext, LogicalPlanParser}
import org.apache.spark.sql.catalyst.plans.logical.LogicalPlan
import org.apache.spark.sql.execution.ExternalRDD

object ExternalRDDParser
    extends LogicalPlanParser[ExternalRDD[_]]
    with DefaultLeafNodePlanExists[ExternalRDD[_]]
    with DefaultSourceLeafNodeTransformation[ExternalRDD[_]] {

  override def transformations: TransformationCollectionFunction = {
    // The guard leaves this partial function undefined for other plans, so isDefinedAt rejects
    // them before the cast runs.
    case ctx: LineageParserContext if ctx.plan.isInstanceOf[ExternalRDD[_]] => collectTransformations(ctx.plan.asInstanceOf[ExternalRDD[_]], ctx)
  }

  override def planExists: FindLogicalPlanFunction = {
    case (thisPlan: LogicalPlan, otherPlan: ExternalRDD[_]) => isPlanPresent(thisPlan, otherPlan)
  }

}
