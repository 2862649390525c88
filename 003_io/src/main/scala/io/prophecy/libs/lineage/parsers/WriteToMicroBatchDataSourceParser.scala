/*
 * Handles lineage for a streaming micro-batch write plan node: it adds no transformations of its
 * own and passes the wrapped query on as the next context to parse. Both partial functions match
 * only this node type, so other plan types fall through to other parsers.
 */
package io.prophecy.libs.lineage.parsers
import io.prophecy.libs.lineage.LogicalPlanParser.{FindLogicalPlanFunction, TransformationCollectionFunction, TransformCollectionResult}
import io.prophecy.libs.lineage.{DefaultPlanExists, LineageParserContext}
import org.apache.spark.sql.execution.streaming.sources.WriteToMicroBatchDataSource
object WriteToMicroBatchDataSourceParser extends DefaultPlanExists[WriteToMicroBatchDataSource] {

  override def transformations: TransformationCollectionFunction = {
    case ctx: LineageParserContext if ctx.plan.isInstanceOf[WriteToMicroBatchDataSource] =>
      collectTransformations(ctx.plan.asInstanceOf[WriteToMicroBatchDataSource], ctx)
  }

  override def planExists: FindLogicalPlanFunction = {
    // Matches only when the first plan is non-null; isPlanPresent decides the result.
    case (p1, p2: WriteToMicroBatchDataSource) if p1 != null => isPlanPresent(p1, p2)
  }

  // no transformations of its own; lineage continues with the written query
  override def collectTransformations(plan: WriteToMicroBatchDataSource,
                                      ctx: LineageParserContext
                                     ): TransformCollectionResult = {
    val trans = List.empty

    val next = List(ctx.copy(plan = plan.query))

    TransformCollectionResult(
      trans,
      next
    )
  }

}
