/*
 * A function definition node: its variable terms come from the arguments followed by the body
 * statements, while called functions are gathered from the body alone.
 */
package io.prophecy.abinitio.xfr.ast

case class FunctionDefinitionStatement(name:String, args: Seq[CustomExpression], body: Seq[CustomStatement])
    extends CustomStatement {

  override def collectTerms(): List[VariableCustomTerm] = {
    args.flatMap(_.collectTerms()).toList ++ body.flatMap(_.collectTerms()).toList
  }

  override def collectFunctions(): List[FunctionCustomExpression] = {
    body.flatMap(_.collectFunctions()).toList
  }
}
