/*
 * Gives expression AST nodes an id from a shared counter and an optional label, and helps rebuild
 * nodes without losing identity. The counter is global mutable state, so calling resetId restarts
 * numbering at 1. inheritId and inheritLabel copy identity onto rewritten nodes. The copy and
 * simplify helpers only act on nodes whose fields are all non-null.
 */
package io.prophecy.abinitio.xfr.ast

import scala.util.parsing.input.Positional

object CustomAST {
  protected var id = 0
  protected def getNextId: Int = {
    id += 1
    id
  }

  def resetId() = {
    id = 0
  }
}

trait CustomAST extends Positional {
  /**
   * Set when the node is built, so ids follow creation order; a node made by copy() gets a new id
   * until inheritId restores the old one.
   */
  protected var id: Int = CustomAST.getNextId
  /**
   * Empty means unlabelled, and the inherit methods never replace a label with an empty one.
   */
  protected var label: String = ""
  def setLabel(label: String): Unit = this.label = label
  def getLabel(): String = this.label

  def getId(): Int = id

  // Expressions with a null field match no case and fail with a MatchError
  def getSimplestExpression(ce: CustomExpression): CustomAST =
    ce match {
      case IfElseCustomExpression(condition, theIf, theElse)
          if condition != null && theIf != null && theElse != null => ce
      case IfCustomExpression(condition, theIf) if condition != null && theIf != null => ce
      case LookupCustomExpression(factor, field) if factor != null && field != null => ce
      case FunctionCustomExpression(name, _, arguments) if name != null && arguments != null => ce
      case BinOpCustomExpression(op, term1, term2) if op != null && term1 != null && term2 != null => ce
      case UnOpCustomExpression(op, term1) if op != null && term1 != null => ce
      case TypeCastCustomExpression(theType, term1) if theType != null && term1 != null => ce
      // A simple expression is unwrapped to whatever its get returns rather than returned as it
      // is.
      case simple @ SimpleCustomExpression(lit, name) if lit != null && name != null => simple.get
    }

  /**
   * Returns a shallow case-class copy, with a fresh id and an empty label, only when every field
   * is non-null. Nodes with a null field, and any other type, come back as the same instance.
   */
  def getExpressionCopy(): CustomAST =
    this match {
      case IfElseCustomExpression(null, _, _)       => this
      case IfElseCustomExpression(_, null, _)       => this
      case IfElseCustomExpression(_, _, null)       => this
      case ce: IfElseCustomExpression               => ce.copy()
      case IfCustomExpression(null, _)              => this
      case IfCustomExpression(_, null)              => this
      case ce: IfCustomExpression                   => ce.copy()
      case LookupCustomExpression(null, _)          => this
      case LookupCustomExpression(_, null)          => this
      case ce: LookupCustomExpression               => ce.copy()
      case FunctionCustomExpression(null, _, _)      => this
      case FunctionCustomExpression(_, _, null)      => this
      case ce: FunctionCustomExpression              => ce.copy()
      case BinOpCustomExpression(null, _, _)        => this
      case BinOpCustomExpression(_, null, _)        => this
      case BinOpCustomExpression(_, _, null)        => this
      case ce: BinOpCustomExpression                => ce.copy()
      case UnOpCustomExpression(null, _)            => this
      case UnOpCustomExpression(_, null)            => this
      case ce: UnOpCustomExpression                 => ce.copy()
      case TypeCastCustomExpression(null, _)        => this
      case TypeCastCustomExpression(_, null)        => this
      case ce: TypeCastCustomExpression             => ce.copy()
      case SimpleCustomExpression(null, _)          => this
      case SimpleCustomExpression(_, null)          => this
      case ce: SimpleCustomExpression               => ce.copy()
      case _                                        => this
    }

  /**
   * Unlike inheritId, this keeps the node's own id; both return this so they can be chained after
   * a copy.
   */
  def inheritLabel(from: CustomAST): CustomAST = {
    if (from.label.nonEmpty)
      this.label = from.label
    this
  }

  /**
   * For example, a rebuilt node with id 9 inheriting from a node with id 4 and label "x" ends with
   * id 4 and label "x".
   */
  def inheritId(from: CustomAST): CustomAST = {
    this.id = from.id
    if (from.label.nonEmpty)
      this.label = from.label
    this
  }

}
