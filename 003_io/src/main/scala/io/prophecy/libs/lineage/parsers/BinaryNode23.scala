/*
 * Defines lineage parsers for Spark logical plans with two inputs, and lists them together with
 * two more in BinaryNode23. Each parser uses partial functions that match only its node type. It
 * builds LTransformation records that link input expressions to output expressions. It then
 * returns one context per child so parsing goes on down each branch. Each child context keeps only
 * the candidate plans found inside that child, or all of them when none are found.
 */
package io.prophecy.libs.lineage.parsers

import io.prophecy.libs.lineage.{DefaultPlanExists, LTransformation, LineageParserContext, LogicalPlanParser}
import io.prophecy.libs.lineage.LogicalPlanParser.{FindLogicalPlanFunction, TransformCollectionResult, TransformationCollectionFunction, isLogicalPlanInLogicalPlan}
import org.apache.spark.sql.catalyst.optimizer.OrderedJoin
import org.apache.spark.sql.catalyst.plans.logical.{Intersect, LogicalPlan}

object BinaryNode23 {
  val availableParsers: List[LogicalPlanParser[_]] =
    List(ExceptParser, IntersectParser, JoinParser, OrderedJoinParser)
}

object IntersectParser extends LogicalPlanParser[Intersect] with DefaultPlanExists[Intersect] {

  /**
   * This function is undefined unless the context's plan is an Intersect.
   */
  def transformations: TransformationCollectionFunction = { case ctx @ LineageParserContext(_, plan: Intersect, _, _, _, _) =>
    collectTransformations(plan, ctx)
  }

  def planExists: FindLogicalPlanFunction = { case (plan1: LogicalPlan, plan2: Intersect) =>
    isPlanPresent(plan1, plan2)
  }

  // The inputs of the Intersect result belong to the children, so
  // each input is mapped to the output of the same name and the
  // children are passed on as the next plans to parse
  override def collectTransformations(
    plan:      Intersect,
    ctx:       LineageParserContext
  ): TransformCollectionResult = {
    // Outputs are keyed by column name, so an input whose name matches no output gets None as its
    // destination. If two outputs share a name, the later one wins.
    val outputs = plan.outputSet.map(o => o.name -> o).toMap
    val trans = plan.inputSet.map { i =>
      LTransformation(ctx.getInputsForExpr(i), outputs.get(i.name).flatMap(expr => ctx.getOutputForExpr(expr)))
    }.toList

    val next = plan.children.map { child =>
      val nextPlans =
        // Only the first candidate inside the child is kept. For example, with candidates [A, B]
        // and only B inside the child, the result is [B]. When nothing matches, all candidates are
        // kept.
        ctx.potentialChildrenPlans.find(isLogicalPlanInLogicalPlan(_, child)).map(x => List(x)).getOrElse(ctx.potentialChildrenPlans)
      ctx.copy(plan = child, potentialChildrenPlans = nextPlans)
    }.toList

    TransformCollectionResult(trans, next)
  }
}

object OrderedJoinParser extends LogicalPlanParser[OrderedJoin] with DefaultPlanExists[OrderedJoin] {

  def transformations: TransformationCollectionFunction = { case ctx @ LineageParserContext(_, plan: OrderedJoin, _, _, _, _) =>
    collectTransformations(plan, ctx)
  }

  def planExists: FindLogicalPlanFunction = { case (plan1: LogicalPlan, plan2: OrderedJoin) =>
    isPlanPresent(plan1, plan2)
  }

  // The join condition, if any, produces the only transformation
  // Pass on the left and right as potential plans for next transforms
  override def collectTransformations(
    plan:      OrderedJoin,
    ctx:       LineageParserContext
  ): TransformCollectionResult = {
    val (left, right, condition) = (plan.left, plan.right, plan.condition)
    // With no join condition, or when no transformation is built from it, the list is empty.
    val trans = condition
      .flatMap(expr => ctx.buildTransformationWithDestination(expr))
      .map(List(_))
      .getOrElse(List.empty)

    // Unlike Intersect, every candidate inside the left plan is kept, not just the first one. An
    // empty match is logged and falls back to the full list.
    val nextPotentialPlansForLeft = ctx.potentialChildrenPlans.filter(childPlan =>
      isLogicalPlanInLogicalPlan(childPlan, left)
    ) match {
      case Nil =>
        println("Potential error: Couldn't find left Join plan: " + left.toString())
        ctx.potentialChildrenPlans
      case list => list
    }

    // This runs only when ctx.potentialChildrenPlans is itself empty, since an empty filter result
    // has already been replaced by the full list.
    if (nextPotentialPlansForLeft.isEmpty) {
      println("Potential error: Couldn't find left Join plan: " + left.toString())
    }

    val leftCtx = ctx.copy(
      plan = left,
      potentialChildrenPlans = nextPotentialPlansForLeft
    )

    // Same steps as for the left side, applied to the right plan.
    val nextPotentialPlansForRight = ctx.potentialChildrenPlans.filter(childPlan =>
      isLogicalPlanInLogicalPlan(childPlan, right)
    ) match {
      case Nil =>
        println("Potential error: Couldn't find right Join plan: " + right.toString())
        ctx.potentialChildrenPlans
      case list => list
    }

    if (nextPotentialPlansForRight.isEmpty) {
      println("Potential error: Couldn't find right Join plan: " + right.toString())
    }

    val rightCtx = ctx.copy(
      plan = right,
      potentialChildrenPlans = nextPotentialPlansForRight
    )

    // The left context comes before the right one.
    TransformCollectionResult(trans, List(leftCtx, rightCtx))
  }
}
