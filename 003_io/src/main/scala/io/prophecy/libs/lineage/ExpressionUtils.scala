/*
 * Offers a single helper that copies a Spark attribute reference with its qualifier list emptied.
 */
package io.prophecy.libs.lineage
import org.apache.spark.sql.catalyst.expressions.AttributeReference

object ExpressionUtils extends ExpressionUtilBase {

  def getNewAttrRefWithoutQualifier(ref: AttributeReference): AttributeReference =
    ref.withQualifier(List.empty)

}
