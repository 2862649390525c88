/*
 * A record node over row expressions; term and function queries concatenate each row's results in
 * row order.
 */
package io.prophecy.abinitio.xfr.ast

case class RecordCustomExpression(rows: Seq[CustomExpression],
                                  typeName: Option[String] = None)
    extends CustomExpression {
  override def collectTerms(): List[VariableCustomTerm] =
    // Duplicates are kept, and empty rows give an empty list.
    rows.flatMap(v => v.collectTerms()).toList

  override def collectFunctions(): List[FunctionCustomExpression] =
    rows.flatMap(_.collectFunctions()).toList
}
