/*
 * Walks Spark Except and Join plans during lineage collection, yielding the transformations each
 * node adds and one follow-up context per child. Except adds none of its own, while Join turns its
 * condition into at most one transformation. Each child context points at that child and narrows
 * potentialChildrenPlans to the candidates containing it, or keeps the full list when none does.
 */
package io.prophecy.libs.lineage.parsers

import io.prophecy.libs.lineage.LogicalPlanParser.{FindLogicalPlanFunction, TransformCollectionResult, TransformationCollectionFunction, isLogicalPlanInLogicalPlan}
import io.prophecy.libs.lineage.{DefaultPlanExists, LTransformation, LineageParserContext, LogicalPlanParser}
import org.apache.spark.sql.catalyst.plans.logical.{Except, Join, LogicalPlan}
import com.typesafe.scalalogging.LazyLogging

object ExceptParser extends LogicalPlanParser[Except] with DefaultPlanExists[Except] {
  def transformations: TransformationCollectionFunction = {
    // The guard leaves this partial function undefined for any plan that is not an Except.
    case ctx: LineageParserContext if ctx.plan.isInstanceOf[Except] =>
      collectTransformations(ctx.plan.asInstanceOf[Except], ctx)
  }

  def planExists: FindLogicalPlanFunction = { case (plan: LogicalPlan, except: Except) =>
    isPlanPresent(plan, except)
  }

  override def collectTransformations(
    plan: Except,
    ctx:  LineageParserContext
  ): TransformCollectionResult = {
    // Except contributes no transformation; it only passes traversal on to its children.
    val trans = List.empty[LTransformation]
    val next = plan.children
      .map(child =>
        ctx.copy(
          plan = child,
          potentialChildrenPlans = ctx.potentialChildrenPlans.find(isLogicalPlanInLogicalPlan(_, child)).map(List(_)).getOrElse(ctx.potentialChildrenPlans)
        )
      )
      .toList
    TransformCollectionResult(trans, next)
  }
}

object JoinParser extends LogicalPlanParser[Join] with DefaultPlanExists[Join] with LazyLogging {
  def transformations: TransformationCollectionFunction = {
    case ctx: LineageParserContext if ctx.plan.isInstanceOf[Join] =>
      collectTransformations(ctx.plan.asInstanceOf[Join], ctx)
  }

  def planExists: FindLogicalPlanFunction = { case (plan: LogicalPlan, join: Join) =>
    isPlanPresent(plan, join)
  }

  override def collectTransformations(
    plan: Join,
    ctx:  LineageParserContext
  ): TransformCollectionResult = {
    val (left, right, condition) = (plan.left, plan.right, plan.condition)
    val trans =
      // A missing condition, or a builder returning None, gives an empty list; otherwise exactly
      // one transformation.
      condition.flatMap(ctx.buildTransformationWithDestination).map(List(_)).getOrElse(List.empty)
    val leftCtx = {
      // filter keeps every candidate containing the left side, unlike the single match in
      // ExceptParser.
      val leftCtx = ctx.potentialChildrenPlans.filter(child => isLogicalPlanInLogicalPlan(child, left))
      // With no match, the full candidate list is kept and only logged, so traversal still
      // descends.
      val x = if (leftCtx == Nil) {
        logger.info("Potential error: Couldn't find left Join plan: {}", left.toString())
        ctx.potentialChildrenPlans
      } else {
        leftCtx
      }
      ctx.copy(plan = left, potentialChildrenPlans = x)
    }

    val rightCtx = {
      val rightCtx = ctx.potentialChildrenPlans.filter(child => isLogicalPlanInLogicalPlan(child, right))
      val x = if (rightCtx == Nil) {
        logger.info("Potential error: Couldn't find right Join plan: {}", right.toString())
        ctx.potentialChildrenPlans
      } else {
        rightCtx
      }
      ctx.copy(plan = right, potentialChildrenPlans = x)
    }

    // Contexts are returned left first, then right.
    TransformCollectionResult(trans, List(leftCtx, rightCtx))
  }
}
