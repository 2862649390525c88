/*
 * Turns unary Spark Catalyst logical plan nodes into column-lineage entries, with one parser
 * object per node type. Each parser's transformations is a partial function. It fires only when
 * the context's plan is its node type, and it then calls collectTransformations. planExists works
 * the same way: it matches a (plan, node) pair by the node's type and passes both to
 * isPlanPresent. collectTransformations returns this node's lineage entries together with one new
 * context whose plan is the node's child, so the walk moves one level down the tree. Parsers that
 * mix in DefaultUnaryNodeTransformation take collectTransformations from that trait instead of
 * defining their own.
 */
package io.prophecy.libs.lineage.parsers

import io.prophecy.libs.lineage.ExpressionUtils.getTransformation
import io.prophecy.libs.lineage.LogicalPlanParser.TransformCollectionResult
import io.prophecy.libs.lineage.{DefaultPlanExists, LTransformation, LineageParserContext, LogicalPlanParser}
import io.prophecy.libs.lineage.LogicalPlanParser.FindLogicalPlanFunction
import io.prophecy.libs.lineage.LogicalPlanParser.TransformationCollectionFunction
import org.apache.spark.sql.catalyst.plans.logical.{Aggregate, AppendColumns, AppendColumnsWithObject, EventTimeWatermark, Expand, Filter, Generate, GlobalLimit, InsertIntoDir, LogicalPlan, MapGroups, MapPartitions, Project, ResolvedHint, ReturnAnswer, ScriptTransformation, SerializeFromObject, Sort}

/**
 * Handles ReturnAnswer and defines no collectTransformations of its own, so the one inherited from
 * DefaultUnaryNodeTransformation decides what is recorded for this node.
 */
object ReturnAnswerParser
    extends DefaultPlanExists[ReturnAnswer]
    with DefaultUnaryNodeTransformation[ReturnAnswer] {

  /**
   * The type check in the guard means the asInstanceOf below cannot fail. A context holding any
   * other plan falls outside this partial function's domain, so a caller can test isDefinedAt and
   * move on to another parser.
   */
  def transformations: TransformationCollectionFunction = {
    case ctx: LineageParserContext if ctx.plan.isInstanceOf[ReturnAnswer] =>
      collectTransformations(ctx.plan.asInstanceOf[ReturnAnswer], ctx)
  }

  /**
   * Matches only when the second element is a ReturnAnswer; the first element can be any plan and
   * is handed to isPlanPresent unchanged.
   */
  def planExists: FindLogicalPlanFunction = {
    case (plan: LogicalPlan, other: ReturnAnswer) =>
      isPlanPresent(plan, other)
  }

}

/**
 * Records one entry per grouping expression and one per aggregate expression, then continues with
 * the child.
 */
object AggregateParser
    extends LogicalPlanParser[Aggregate]
    with DefaultPlanExists[Aggregate] {

  def transformations: TransformationCollectionFunction = {
    case ctx: LineageParserContext if ctx.plan.isInstanceOf[Aggregate] =>
      collectTransformations(ctx.plan.asInstanceOf[Aggregate], ctx)
  }

  def planExists: FindLogicalPlanFunction = {
    case (plan: LogicalPlan, other: Aggregate) =>
      isPlanPresent(plan, other)
  }

  override def collectTransformations(
    plan: Aggregate,
    ctx:  LineageParserContext
  ): TransformCollectionResult = {

    // Grouping entries are built first, and their text is wrapped when present. For example, a
    // grouping text of dept becomes groupBy(dept), while a None text stays None because Option.map
    // skips it. Aggregate entries are appended afterwards without wrapping, so the list holds all
    // grouping entries and then all aggregate entries.
    val trans = plan.groupingExpressions.map(ctx.buildTransformation).map { t =>
      t.copy(transformation = t.transformation.map("groupBy(" + _ + ")"))
    }.toList ::: plan.aggregateExpressions.map(ctx.buildTransformation).toList

    TransformCollectionResult(
      trans,
      List(ctx.copy(plan = plan.child))
    )
  }

}

/**
 * Like ReturnAnswerParser, it takes collectTransformations from DefaultUnaryNodeTransformation
 * rather than overriding it.
 */
object ResolvedHintParser
    extends DefaultPlanExists[ResolvedHint]
    with DefaultUnaryNodeTransformation[ResolvedHint] {

  def transformations: TransformationCollectionFunction = {
    case ctx: LineageParserContext if ctx.plan.isInstanceOf[ResolvedHint] =>
      collectTransformations(ctx.plan.asInstanceOf[ResolvedHint], ctx)
  }

  def planExists: FindLogicalPlanFunction = {
    case (plan: LogicalPlan, other: ResolvedHint) =>
      isPlanPresent(plan, other)
  }

}

object EventTimeWatermarkParser
    extends LogicalPlanParser[EventTimeWatermark]
    with DefaultPlanExists[EventTimeWatermark] {

  override def transformations: TransformationCollectionFunction = {
    case ctx: LineageParserContext if ctx.plan.isInstanceOf[EventTimeWatermark] =>
      collectTransformations(ctx.plan.asInstanceOf[EventTimeWatermark], ctx)
  }

  override def planExists: FindLogicalPlanFunction = {
    case (plan: LogicalPlan, other: EventTimeWatermark) =>
      isPlanPresent(plan, other)
  }

  /**
   * Produces an empty transformation list plus the child context, so the walk passes straight
   * through a watermark node and records nothing for it.
   */
  override def collectTransformations(
    plan: EventTimeWatermark,
    ctx:  LineageParserContext
  ): TransformCollectionResult = {

    val trans: List[LTransformation] = List.empty

    TransformCollectionResult(
      trans,
      List(ctx.copy(plan = plan.child))
    )

  }

}

/**
 * Handles typed AppendColumns, whose new columns are computed by a user function that exposes no
 * expressions to inspect.
 */
object AppendColumnsParser
    extends LogicalPlanParser[AppendColumns]
    with DefaultPlanExists[AppendColumns] {

  override def transformations: TransformationCollectionFunction = {
    case ctx: LineageParserContext if ctx.plan.isInstanceOf[AppendColumns] =>
      collectTransformations(ctx.plan.asInstanceOf[AppendColumns], ctx)
  }

  override def planExists: FindLogicalPlanFunction = {
    case (plan: LogicalPlan, other: AppendColumns) =>
      isPlanPresent(plan, other)
  }

  override def collectTransformations(
    plan: AppendColumns,
    ctx:  LineageParserContext
  ): TransformCollectionResult = {

    // Every attribute the node reads is resolved to its inputs once. That same list becomes the
    // sources of each appended column, because with an opaque function any input may feed any
    // output.
    val sourceCols =
      plan.inputSet.flatMap(ctx.getInputsForExpr).toList

    // Creates one entry per new column, and all of them share sourceCols. The text carries only
    // the function class's simple name, e.g. AnonymousFunction(MyFunc) for a class named MyFunc.
    val trans = plan.newColumns.map(col =>
      LTransformation(
        sourceCols,
        ctx.getOutputForExpr(col),
        Some("AnonymousFunction(" + plan.func.getClass.getSimpleName + ")")
      )
    )

    TransformCollectionResult(
      trans.toList,
      List(ctx.copy(plan = plan.child))
    )

  }

}

/**
 * Uses the same approach as AppendColumnsParser, except that the output columns come from
 * newColumnsSerializer.
 */
object AppendColumnsWithObjectParser
    extends LogicalPlanParser[AppendColumnsWithObject]
    with DefaultPlanExists[AppendColumnsWithObject] {

  override def transformations: TransformationCollectionFunction = {
    case ctx: LineageParserContext if ctx.plan.isInstanceOf[AppendColumnsWithObject] =>
      collectTransformations(ctx.plan.asInstanceOf[AppendColumnsWithObject], ctx)
  }

  override def planExists: FindLogicalPlanFunction = {
    case (plan: LogicalPlan, other: AppendColumnsWithObject) =>
      isPlanPresent(plan, other)
  }

  override def collectTransformations(
                                       plan: AppendColumnsWithObject,
                                       ctx:  LineageParserContext
                                     ): TransformCollectionResult = {

    val sourceCols =
      plan.inputSet.flatMap(ctx.getInputsForExpr).toList

    val trans = plan.newColumnsSerializer.map(col =>
      LTransformation(
        sourceCols,
        ctx.getOutputForExpr(col),
        Some("AnonymousFunction(" + plan.func.getClass.getSimpleName + ")")
      )
    )

    TransformCollectionResult(
      trans.toList,
      List(ctx.copy(plan = plan.child))
    )

  }

}

/**
 * Handles MapPartitions, which produces a single object output from a user function over whole
 * partitions.
 */
object MapPartitionsParser
    extends LogicalPlanParser[MapPartitions]
    with DefaultPlanExists[MapPartitions] {

  override def transformations: TransformationCollectionFunction = {
    case ctx: LineageParserContext if ctx.plan.isInstanceOf[MapPartitions] =>
      collectTransformations(ctx.plan.asInstanceOf[MapPartitions], ctx)
  }

  override def planExists: FindLogicalPlanFunction = {
    case (plan: LogicalPlan, other: MapPartitions) =>
      isPlanPresent(plan, other)
  }

  override def collectTransformations(
    plan: MapPartitions,
    ctx:  LineageParserContext
  ): TransformCollectionResult = {

    val sourceCols =
      plan.inputSet.flatMap(ctx.getInputsForExpr).toList

    // Creates exactly one entry, for the output object attribute, sourced from every input
    // attribute. The text nests the function name, as in MapPartitions(AnonymousFunction(MyFunc))
    // for a class named MyFunc.
    val trans = LTransformation(
      sourceCols,
      ctx.getOutputForExpr(plan.outputObjAttr),
      Some(
        "MapPartitions(" +
          "AnonymousFunction(" + plan.func.getClass.getSimpleName + ")" +
          ")"
      )
    )

    TransformCollectionResult(
      List(trans),
      List(ctx.copy(plan = plan.child))
    )

  }

}

/**
 * Records how a typed object is turned back into columns by the serializer expressions.
 */
object SerializeFromObjectParser
    extends LogicalPlanParser[SerializeFromObject]
    with DefaultPlanExists[SerializeFromObject] {

  override def transformations: TransformationCollectionFunction = {
    case ctx: LineageParserContext if ctx.plan.isInstanceOf[SerializeFromObject] =>
      collectTransformations(ctx.plan.asInstanceOf[SerializeFromObject], ctx)
  }

  override def planExists: FindLogicalPlanFunction = {
    case (plan: LogicalPlan, other: SerializeFromObject) =>
      isPlanPresent(plan, other)
  }

  override def collectTransformations(
    plan: SerializeFromObject,
    ctx:  LineageParserContext
  ): TransformCollectionResult = {

    val sourceCols =
      plan.inputSet.flatMap(ctx.getInputsForExpr).toList

    // Creates one entry per serializer expression. Each entry shares the full input source list,
    // and its text embeds that expression's SQL form inside serializeFromObject(...).
    val trans = plan.serializer.map(col =>
      LTransformation(
        sourceCols,
        ctx.getOutputForExpr(col),
        Some("serializeFromObject(" + col.sql + ")")
      )
    )

    TransformCollectionResult(
      trans.toList,
      List(ctx.copy(plan = plan.child))
    )

  }

}

/**
 * Handles ScriptTransformation, whose outputs come from an external script, so per-column lineage
 * cannot be derived.
 */
object ScriptTransformationParser
    extends LogicalPlanParser[ScriptTransformation]
    with DefaultPlanExists[ScriptTransformation] {

  def transformations: TransformationCollectionFunction = {
    case ctx: LineageParserContext if ctx.plan.isInstanceOf[ScriptTransformation] =>
      collectTransformations(ctx.plan.asInstanceOf[ScriptTransformation], ctx)
  }

  def planExists: FindLogicalPlanFunction = {
    case (plan: LogicalPlan, other: ScriptTransformation) =>
      isPlanPresent(plan, other)
  }

  override def collectTransformations(
                                       plan: ScriptTransformation,
                                       ctx:  LineageParserContext
                                     ): TransformCollectionResult = {

    // Sources come from references, meaning the attributes used by this node's expressions, rather
    // than from inputSet as in the typed-function parsers above.
    val sourceCols =
      plan.references.flatMap(ctx.getInputsForExpr).toList

    // Each output column gets the same source list and the script text wrapped in Script(...).
    val trans = plan.output.map(col =>
      LTransformation(
        sourceCols,
        ctx.getOutputForExpr(col),
        Some("Script(" + plan.script + ")")
      )
    )

    TransformCollectionResult(
      trans.toList,
      List(ctx.copy(plan = plan.child))
    )

  }

}

/**
 * Handles Expand, which emits several projections of each input row.
 */
object ExpandParser
    extends LogicalPlanParser[Expand]
    with DefaultPlanExists[Expand] {

  def transformations: TransformationCollectionFunction = {
    case ctx: LineageParserContext if ctx.plan.isInstanceOf[Expand] =>
      collectTransformations(ctx.plan.asInstanceOf[Expand], ctx)
  }

  def planExists: FindLogicalPlanFunction = {
    case (plan: LogicalPlan, other: Expand) =>
      isPlanPresent(plan, other)
  }

  override def collectTransformations(
    plan: Expand,
    ctx:  LineageParserContext
  ): TransformCollectionResult = {

    val sourceCols =
      plan.references.flatMap(ctx.getInputsForExpr).toList

    // Each output column gets every referenced attribute as its sources and the fixed text Expand.
    // No per-projection detail is kept, so which projection produced a column is not recorded.
    val trans = plan.output.map(col =>
      LTransformation(
        sourceCols,
        ctx.getOutputForExpr(col),
        Some("Expand")
      )
    ).toList

    TransformCollectionResult(
      trans,
      List(ctx.copy(plan = plan.child))
    )

  }

}

/**
 * Handles Generate, which emits extra columns from a generator expression applied to each child
 * row.
 */
object GenerateParser
    extends LogicalPlanParser[Generate]
    with DefaultPlanExists[Generate] {

  def transformations: TransformationCollectionFunction = {
    case ctx: LineageParserContext if ctx.plan.isInstanceOf[Generate] =>
      collectTransformations(ctx.plan.asInstanceOf[Generate], ctx)
  }

  def planExists: FindLogicalPlanFunction = {
    case (plan: LogicalPlan, other: Generate) =>
      isPlanPresent(plan, other)
  }

  override def collectTransformations(
    plan: Generate,
    ctx:  LineageParserContext
  ): TransformCollectionResult = {

    // buildTransformation supplies the output column. The sources are the columns the generator
    // reads, and the transformation text is the generator's.
    val trans = plan.generatorOutput
      .map(ctx.buildTransformation)
      .map { t =>
        // Every generator output column gets the same sources and text, taken from the generator
        // rather than from the column itself.
        t.copy(sources = ctx.getInputsForExpr(plan.generator), transformation = getTransformation(plan.generator))
      }

    TransformCollectionResult(
      trans.toList,
      List(ctx.copy(plan = plan.child))
    )

  }

}

/**
 * Handles GlobalLimit and uses the DefaultUnaryNodeTransformation version of
 * collectTransformations. Unlike ReturnAnswerParser and ResolvedHintParser, it also extends
 * LogicalPlanParser directly.
 */
object GlobalLimitParser
    extends LogicalPlanParser[GlobalLimit]
    with DefaultPlanExists[GlobalLimit]
    with DefaultUnaryNodeTransformation[GlobalLimit] {

  def transformations: TransformationCollectionFunction = {
    case ctx: LineageParserContext if ctx.plan.isInstanceOf[GlobalLimit] =>
      collectTransformations(ctx.plan.asInstanceOf[GlobalLimit], ctx)
  }

  def planExists: FindLogicalPlanFunction = {
    case (plan: LogicalPlan, other: GlobalLimit) =>
      isPlanPresent(plan, other)
  }

}

/**
 * Handles Project, with one lineage entry for each item in the select list.
 */
object ProjectParser
    extends LogicalPlanParser[Project]
    with DefaultPlanExists[Project] {

  def transformations: TransformationCollectionFunction = {
    case ctx: LineageParserContext if ctx.plan.isInstanceOf[Project] =>
      collectTransformations(ctx.plan.asInstanceOf[Project], ctx)
  }

  def planExists: FindLogicalPlanFunction = {
    case (plan: LogicalPlan, other: Project) =>
      isPlanPresent(plan, other)
  }

  override def collectTransformations(
    plan: Project,
    ctx:  LineageParserContext
  ): TransformCollectionResult = {

    // Entries follow projectList order. buildTransformation alone decides each entry's sources,
    // output and text, so aliased expressions and plain column references go through the same
    // path.
    val trans = plan.projectList.map { expr =>
      ctx.buildTransformation(expr)
    }

    TransformCollectionResult(
      trans.toList,
      List(ctx.copy(plan = plan.child))
    )
  }

}

/**
 * Handles Filter, which drops rows but adds or changes no column.
 */
object FilterParser
    extends LogicalPlanParser[Filter]
    with DefaultPlanExists[Filter] {

  override def transformations: TransformationCollectionFunction = {
    case ctx: LineageParserContext if ctx.plan.isInstanceOf[Filter] =>
      collectTransformations(ctx.plan.asInstanceOf[Filter], ctx)
  }

  override def planExists: FindLogicalPlanFunction = {
    case (plan: LogicalPlan, other: Filter) =>
      isPlanPresent(plan, other)
  }

  override def collectTransformations(
    plan: Filter,
    ctx:  LineageParserContext
  ): TransformCollectionResult = {

    // Because no column is produced, the single entry has an empty source list and no output. It
    // only records the condition, rendered with the expression's toString inside Filter(...).
    val trans = LTransformation(
      List(),
      None,
      Some("Filter(" + plan.condition + ")")
    )

    TransformCollectionResult(
      List(trans),
      List(ctx.copy(plan = plan.child))
    )
  }

}

/**
 * Handles Sort and relies on DefaultUnaryNodeTransformation for collectTransformations; the sort
 * order itself is not recorded here.
 */
object SortParser
    extends LogicalPlanParser[Sort]
    with DefaultPlanExists[Sort]
    with DefaultUnaryNodeTransformation[Sort] {

  def transformations: TransformationCollectionFunction = {
    case ctx: LineageParserContext if ctx.plan.isInstanceOf[Sort] =>
      collectTransformations(ctx.plan.asInstanceOf[Sort], ctx)
  }

  def planExists: FindLogicalPlanFunction = {
    case (plan: LogicalPlan, other: Sort) => isPlanPresent(plan, other)
  }

}

/**
 * Handles InsertIntoDir, again relying on DefaultUnaryNodeTransformation for
 * collectTransformations.
 */
object InsertIntoDirParser
    extends LogicalPlanParser[InsertIntoDir]
    with DefaultPlanExists[InsertIntoDir]
    with DefaultUnaryNodeTransformation[InsertIntoDir] {

  def transformations: TransformationCollectionFunction = {
    case ctx: LineageParserContext if ctx.plan.isInstanceOf[InsertIntoDir] =>
      collectTransformations(ctx.plan.asInstanceOf[InsertIntoDir], ctx)
  }

  def planExists: FindLogicalPlanFunction = {
    case (plan: LogicalPlan, other: InsertIntoDir) => isPlanPresent(plan, other)
  }

}

/**
 * Handles MapGroups, where a user function runs over each group of rows.
 */
object MapGroupsParser
    extends LogicalPlanParser[MapGroups]
    with DefaultPlanExists[MapGroups] {

  override def transformations: TransformationCollectionFunction = {
    case ctx: LineageParserContext if ctx.plan.isInstanceOf[MapGroups] =>
      collectTransformations(ctx.plan.asInstanceOf[MapGroups], ctx)
  }

  override def planExists: FindLogicalPlanFunction = {
    case (plan: LogicalPlan, other: MapGroups) =>
      isPlanPresent(plan, other)
  }

  override def collectTransformations(
    plan: MapGroups,
    ctx:  LineageParserContext
  ): TransformCollectionResult = {

    val sourceCols =
      plan.inputSet.flatMap(ctx.getInputsForExpr).toList

    // Works like MapPartitionsParser: one entry for the output object attribute, sourced from all
    // input attributes, with text MapGroups(AnonymousFunction(MyFunc)) for a class named MyFunc.
    // The grouping keys get no entry of their own.
    val trans = LTransformation(
      sourceCols,
      ctx.getOutputForExpr(plan.outputObjAttr),
      Some(
        "MapGroups(" +
          "AnonymousFunction(" + plan.func.getClass.getSimpleName + ")" +
          ")"
      )
    )

    TransformCollectionResult(
      List(trans),
      List(ctx.copy(plan = plan.child))
    )

  }

}
