/*
 * Defines a lineage model of processes, port schemas, columns and column-to-column transformations
 * that reads from and writes to JSON, plus parsers that turn Spark logical plan nodes into
 * transformations. Each parser's partial functions match only a context or plan pair whose node
 * has the parser's own type. collectTransformations returns the node's transformations together
 * with further contexts to visit, so the walk can go on below that node.
 */
package io.prophecy.libs

import play.api.libs.json.Json

package object lineage {

  /**
   * One lineage step: inputs and outputs map a port name to that port's columns, while
   * transformations and dataset may be absent.
   */
  case class LProcess(
    id: String,
    name: String,
    component: String,
    transformations: Option[List[LTransformation]] = None,
    dataset: Option[String] = None,
    inputs: Map[String, LSchema],
    outputs: Map[String, LSchema],
  )

  case class LSchema(columns: List[LColumn])

  // Formats fall back to the case classes' default values for missing fields
  implicit val columnReference = Json.using[Json.WithDefaultValues].format[LColumnReference]
  /**
   * Each format needs the formats of the types it nests already in scope, so they are declared
   * innermost first and end with LProcess.
   */
  implicit val transformation = Json.using[Json.WithDefaultValues].format[LTransformation]
  implicit val lColumn = Json.using[Json.WithDefaultValues].format[LColumn]
  implicit val lDataset = Json.using[Json.WithDefaultValues].format[LSchema]
  implicit val process = Json.using[Json.WithDefaultValues].format[LProcess]

  case class LColumn(name: String, exprId: Long)

  type LTransformations = List[LTransformation]

  case class LTransformation(
                              sources: List[LColumnReference],
                              destination: Option[LColumnReference],
                              transformation: Option[String] = None
                            )

  /**
   * A missing exprId reads from JSON as -1 through the WithDefaultValues formats.
   */
  case class LColumnReference(port: String, name: String, exprId: Long = -1)

}

package lineage {

  import io.prophecy.libs.lineage.LogicalPlanParser._
  import org.apache.spark.sql.catalyst.plans.logical.LocalRelation
  import org.apache.spark.sql.execution.LogicalRDD
  import org.apache.spark.sql.execution.datasources.v2.WriteToDataSourceV2

  object LocalRelationParser
      extends LogicalPlanParser[LocalRelation]
      with DefaultPlanExists[LocalRelation] {

    def transformations: TransformationCollectionFunction = {
      // Matches only contexts whose plan is a LocalRelation; any other plan falls outside this
      // partial function.
      case ctx @ LineageParserContext(_, localRelation: LocalRelation, _, _, _, _) =>
        collectTransformations(localRelation, ctx)
    }

    def planExists: FindLogicalPlanFunction = {
      case (plan1, plan2: LocalRelation) if plan1 != null =>
        isPlanPresent(plan1, plan2)
    }

    override def collectTransformations(
      plan: LocalRelation,
      ctx:  LineageParserContext
    ): TransformCollectionResult = {
      // Acts as a leaf: each output attribute becomes one transformation and no child contexts
      // follow, so three output columns give three transformations and an empty next list.
      val trans = plan.output.map(ctx.buildTransformation).toList
      TransformCollectionResult(trans, List.empty)
    }

  }

  /**
   * Defines only the matchers here; collection is inherited through DefaultLogicalParser.
   */
  object LogicalRDDParser
      extends LogicalPlanParser[LogicalRDD]
      with DefaultLogicalParser[LogicalRDD] {

    def transformations: TransformationCollectionFunction = {
      case ctx @ LineageParserContext(_, logicalRDD: LogicalRDD, _, _, _, _) =>
        collectTransformations(logicalRDD, ctx)
    }

    def planExists: FindLogicalPlanFunction = {
      case (plan1, plan2: LogicalRDD) if plan1 != null =>
        isPlanPresent(plan1, plan2)
    }
  }

  object WriteToDataSourceV2Parser
      extends LogicalPlanParser[WriteToDataSourceV2]
      with DefaultPlanExists[WriteToDataSourceV2] {

    def transformations: TransformationCollectionFunction = {
      case ctx @ LineageParserContext(_, writeToDataSourceV2: WriteToDataSourceV2, _, _, _, _) =>
        collectTransformations(writeToDataSourceV2, ctx)
    }

    def planExists: FindLogicalPlanFunction = {
      case (plan1, plan2: WriteToDataSourceV2) if plan1 != null =>
        isPlanPresent(plan1, plan2)
    }

    override def collectTransformations(
      plan: WriteToDataSourceV2,
      ctx:  LineageParserContext
    ): TransformCollectionResult = {
      // A write adds no column transformations; the walk carries on with the same context pointed
      // at the query being written.
      val trans = List.empty
      val next = List(ctx.copy(plan = plan.query))
      TransformCollectionResult(trans, next)
    }

  }

}
