package io.prophecy.libs.lineage.parsers
import io.prophecy.libs.lineage.LogicalPlanParser.TransformCollectionResult
import io.prophecy.libs.lineage.{LColumnReference, LTransformation, LineageParserContext}
import org.apache.spark.sql.catalyst.plans.logical.LogicalPlan

trait DefaultSourceLeafNodeTransformation[T <: LogicalPlan] extends io.prophecy.libs.lineage.LogicalPlanParser[T] {
  /**
    * Maps every output column of a source leaf node to a transformation from its input port column
    * to its output port column.
    *
    * @return Any transformations we must add to the flow
    */
  override def collectTransformations(plan: T, ctx: LineageParserContext): TransformCollectionResult = {
    val trans = plan.output.map { col =>
      // Sources take -1 as id and targets the column's expression id; a port not found in the
      // context yields an empty name, not an error.
      LTransformation(
        sources     = List(LColumnReference(ctx.getInputPortForExprId(col.exprId.id).getOrElse(""), col.name, -1)),
        destination = Some(LColumnReference(ctx.getOutputPortForExprId(col.exprId.id).getOrElse(""), col.name, col.exprId.id)),
        transformation = None
      )
    }.toList
    // Leaf nodes have no children, so nothing is queued next.
    val next                             = List.empty
    TransformCollectionResult(trans, next)
  }
}
