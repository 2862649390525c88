/*
 * Models an indexed access into an array reached through a dotted path of names. Both derived
 * expressions are computed once, when the object is built, so an empty arrayName fails at that
 * point on head. The typed row-lookup form falls back to the plain lookup chain unless types cover
 * every nested level.
 */
package io.prophecy.abinitio.xfr.ast

case class NestedArrayCustomTerm(arrayName: Seq[String],
                                 indexExpression: CustomExpression,
                                 typeInfo: Seq[CustomDataFormat]
                                ) extends ArrayVariableCustomTerm {

  override def name: String = arrayName.mkString(".")

  override def expression: CustomExpression = indexExpression

  /**
   * Starts from the head name as a variable and wraps one lookup per remaining name. For example,
   * a.b.c gives lookup(lookup(a,b),c), which is then indexed by indexExpression.
   */
  val getVectorIndexExpression: CustomExpression = {
    var curExpr: CustomExpression = SimpleCustomExpression(None, Some(SimpleVariableCustomTerm(arrayName.head)))
    for (curName <- arrayName.tail)
      curExpr = LookupCustomExpression(curExpr, curName)
    VectorIndexAssignmentCustomExpression(curExpr, indexExpression)
  }
  val getUDFArgRowLookupBasedCustomExpression: CustomExpression = {
    // Typed lookups are only possible when every nested level has a known data type
    if (arrayName.length > 1 && typeInfo.length == arrayName.length - 1) {
      var expr = UDFArgRowLookupCustomExpression(
        factor = SimpleCustomExpression(None, Some(SimpleVariableCustomTerm(arrayName.head))),
        field = arrayName(1),
        fieldType = Some(typeInfo.head),
        isLastArg = true)
      // Skips the two names already used and pairs the rest with the remaining types. For example,
      // path a.b.c with types T1,T2 adds field c typed T2.
      arrayName.tail.tail.zip(typeInfo.tail).foreach({ case (name, dataType) =>
        expr = UDFArgRowLookupCustomExpression(
          factor = expr,
          field = name,
          fieldType = Some(dataType),
          isLastArg = true)
      })
      VectorIndexAssignmentCustomExpression(expr, indexExpression)
    } else {
      getVectorIndexExpression
    }
  }
}
