/*
 * Renders Catalyst expressions as SQL text for lineage, rewriting attribute references through the
 * implementer's hook.
 */
package io.prophecy.libs.lineage

import org.apache.spark.sql.catalyst.expressions.{Alias, AttributeReference, Expression}

trait ExpressionUtilBase {
  def getNewAttrRefWithoutQualifier(ref: AttributeReference): AttributeReference

  def getTransformationForExpression(expression: Expression) =
    expression.transform {
        case attr: AttributeReference =>
          getNewAttrRefWithoutQualifier(attr)
      }
      .sql
      .replaceAll("default\\.([0-9a-zA-Z_]+)\\.`", "`")

  def getTransformation(expression: Expression): Option[String] =
    expression match {
      case Alias(child, name) => getTransformation(child)
      // A bare column reference yields no transformation text, and an alias is judged by its
      // child.
      case attr: AttributeReference => None
      case _ => Some(getTransformationForExpression(expression))
    }

}
