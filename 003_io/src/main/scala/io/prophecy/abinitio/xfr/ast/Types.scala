/*
 * Case-class nodes for a parsed custom transform: a transform holds definitions, and a function
 * definition holds argument expressions and a body of statements. Term and function lookups
 * flatten over child nodes in sequence order, and schema rows add nothing.
 */
package io.prophecy.abinitio.xfr.ast

case class CustomTransform(defs: Seq[CustomDefinition]) extends CustomAST

// ------------------------- DEFINITIONS -------------------------
trait CustomDefinition extends CustomAST
case class CustomTypeDefinition(typeName: String,
                                body: Seq[CustomSchemaRow]
                               ) extends CustomDefinition
case class CustomPackageDefinition(packageName: String) extends CustomDefinition
case class CustomIncludeDefinition(filePath: String) extends CustomDefinition
case class CustomFunctionDefinition(outType: Option[CustomDataFormat],
                                    outPort: String,
                                    functionName: String,
                                    args: Seq[CustomExpression],
                                    body: CustomBody
                                   ) extends CustomDefinition {

  /**
   * Argument terms come before body terms, each kept in sequence order with duplicates retained.
   */
  def collectTerms(): List[VariableCustomTerm] = {
    args.flatMap(_.collectTerms()).toList ++ body.collectTerms()
  }
}

case class CustomSchemaRow(theType: CustomDataFormat,
                           theVariable: String,
                           theExpression: Option[CustomExpression] = None
                          ) extends CustomExpression {
  /**
   * Any default expression held in theExpression is not searched, so a row yields Nil here and for
   * functions.
   */
  override def collectTerms(): List[VariableCustomTerm] = Nil

  override def collectFunctions(): List[FunctionCustomExpression] = Nil
}

case class CustomSchemaRows(rows: Seq[CustomSchemaRow]) extends CustomAST

case class CustomBody(rows: Seq[CustomStatement]) extends CustomAST {
  def collectTerms(): List[VariableCustomTerm] = {
    rows.flatMap(_.collectTerms()).toList
  }

  /**
   * Calls come from statements only, in row order; an empty body gives Nil.
   */
  def collectFunctions(): List[FunctionCustomExpression] = {
    rows.flatMap(_.collectFunctions()).toList
  }
}

case class CRecordType(startType: String) extends CustomAST
