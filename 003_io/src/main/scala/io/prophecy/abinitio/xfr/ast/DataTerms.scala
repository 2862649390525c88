/*
 * Defines the AST leaves for the transform language: variable references (plain, multi-name,
 * array-indexed, scoped, global), typed literals, and the data formats that describe field types.
 * Each format tells code generation which UDF type names to use, and builds default-value,
 * null-value and size_of expressions from the expression AST. Record and array formats call the
 * same methods on their row or element formats, so defaults, nulls, sizes and parameterization
 * follow nested types down to their leaves.
 */
package io.prophecy.abinitio.xfr.ast

import io.prophecy.abinitio.xfr.parse

trait CustomTerm extends CustomAST

trait VariableCustomTerm extends CustomTerm {
  def name: String
}

case class SimpleVariableCustomTerm(name: String) extends VariableCustomTerm
/**
 * The combined name joins every name with ", ", so Seq("a", "b") gives "a, b" and an empty
 * sequence gives "".
 */
case class MultiVariableCustomTerm(names: Seq[String]) extends VariableCustomTerm {
  override def name: String = names.mkString(", ")
}
trait ArrayVariableCustomTerm extends VariableCustomTerm {
  def expression: CustomExpression
}
/**
 * The term's name is the bare array name; its expression is only the index, while
 * getVectorIndexExpression rebuilds the full arrayName[index] access.
 */
case class SimpleArrayCustomTerm(arrayName: String, indexExpression: CustomExpression) extends ArrayVariableCustomTerm {

  override def name: String = arrayName
  /**
   * Evaluated once when the term is built, wrapping the array name as a variable reference indexed
   * by indexExpression.
   */
  val getVectorIndexExpression: CustomExpression = VectorIndexAssignmentCustomExpression(
    SimpleCustomExpression(None, Some(SimpleVariableCustomTerm(arrayName))),
    indexExpression
  )

  override def expression: CustomExpression = indexExpression
}

case class ArrayTypeCustomTerm(arrayTerm: SimpleArrayCustomTerm, field: String) extends ArrayVariableCustomTerm {
  override def name: String = arrayTerm.arrayName

  // Nests one lookup per dot-separated part of the field on the indexed array element
  val getLookupExpression: CustomExpression = {
    // For array x, index i and field "a.b", the tokens are "a" and "b", giving Lookup(Lookup(x[i],
    // "a"), "b"), so the last path part ends up outermost.
    val tokens = field.split("\\.")

    var finalExpr = LookupCustomExpression(
      VectorIndexAssignmentCustomExpression(
        SimpleCustomExpression(None, Some(SimpleVariableCustomTerm(arrayTerm.arrayName))),
        arrayTerm.indexExpression
      ),
      tokens.head
    )
    tokens.tail.foreach { curTok =>
      finalExpr = LookupCustomExpression(
        finalExpr,
        curTok
      )
    }
    finalExpr
  }
  override def expression: CustomExpression = arrayTerm.indexExpression
}

/**
 * Supplies apply and unapply by hand so the plain class below can be built and pattern matched
 * like a case class.
 */
object ScopedVariableCustomTerm {
  def apply(name1: SimpleVariableCustomTerm, name2: String): ScopedVariableCustomTerm =
    new ScopedVariableCustomTerm(name1, name2)
  def unapply(arg: ScopedVariableCustomTerm): Some[(SimpleVariableCustomTerm, String)] = Some((arg.name1, arg.name2))
}

/**
 * Equality rests on name1 and name2, with a hash derived from toString, which also embeds the
 * runtime class name.
 */
class ScopedVariableCustomTerm(name11: SimpleVariableCustomTerm, name22: String)
    extends VariableCustomTerm {
  def matches(other: ScopedVariableCustomTerm): Boolean = name1 == other.name1 && name2 == other.name2
  override def name: String = name1.name
  def name1: SimpleVariableCustomTerm = name11
  def name2: String = name22
  /**
   * For example, name1 SimpleVariableCustomTerm(a) and name2 "b" render as
   * ScopedVariableCustomTerm(SimpleVariableCustomTerm(a), b).
   */
  override def toString(): String = s"${getClass.getSimpleName}($name11, $name22)"
  override def hashCode(): Int = toString.hashCode
  override def equals(obj: Any): Boolean =
    // The cheap hash comparison runs first and short-circuits the type check and field match;
    // because the hash includes the class name, instances of different subclasses with the same
    // names compare unequal.
    hashCode == obj.hashCode && obj.isInstanceOf[ScopedVariableCustomTerm] && matches(obj.asInstanceOf[ScopedVariableCustomTerm])
}
case class GlobalVariableCustomTerm(name: String) extends VariableCustomTerm

trait LiteralCustomTerm extends CustomTerm
case class StringLiteralCustomTerm(value: String) extends LiteralCustomTerm
case class NullLiteralCustomTerm() extends LiteralCustomTerm
case class NoneLiteralCustomTerm() extends LiteralCustomTerm
case class DoubleLiteralCustomTerm(value: Double) extends LiteralCustomTerm
case class IntLiteralCustomTerm(value: Int) extends LiteralCustomTerm
case class LongLiteralCustomTerm(value: Long) extends LiteralCustomTerm
case class ByteLiteralCustomTerm(value: Byte) extends LiteralCustomTerm
case class BooleanLiteralCustomTerm(value: Boolean) extends LiteralCustomTerm
case class ExpressionLiteralCustomTerm(value: String) extends LiteralCustomTerm

case class PortAssign(priority: Int) extends CustomAST

case class TypeCast(format: CustomDataFormat) extends CustomAST
/**
 * When no properties are given, the type is marked not packed.
 */
case class DataTypeNameWithProperties(name: String, miscProperties: Map[String, Any] = Map("packed" -> false)) extends CustomAST
case class DataTypeName(name: String) extends CustomAST

/**
 * Each format answers the questions code generation asks of a field type: its UDF type name, its
 * argument type, what to fill in by default or as null, and how to compute its size.
 */
trait CustomDataFormat extends CustomAST {
  def getUdfName: String
  def getDefaultValue: CustomExpression
  def getNullValue: CustomExpression
  def getUDFArgType: String     // Argument type required by the UDF
  def size_of(value: CustomExpression): CustomExpression
  def isParameterized: Boolean = false       // Size or type comes from a graph parameter
  def getAsInstanceOfType: String = getUDFArgType // Scala type for null.asInstanceOf[...] in UDF code
}
/**
 * Values are passed to UDFs as String and carry UDF name Long; size is the length of the format
 * text, so "YYYYMMDD" gives 8 and a missing format gives 0.
 */
case class DateTimeFormat(format: Option[String], delimiter: Option[String])
    extends CustomDataFormat {
  override def getUdfName = "Long"
  override def getDefaultValue: CustomExpression = SimpleCustomExpression(Some(StringLiteralCustomTerm(" ")), None)
  override def getNullValue: CustomExpression = SimpleCustomExpression(Some(NullLiteralCustomTerm()), None)
  override def size_of(value: CustomExpression): CustomExpression = SimpleCustomExpression(Some(IntLiteralCustomTerm(format.getOrElse("").length)), None)
  override def getUDFArgType: String = "String"
}

case class DateFormat(format: Option[String], delimiter: Option[String], miscProperties: Map[String, Any] = Map()) extends CustomDataFormat {
  override def getUdfName = "Long"

  override def getDefaultValue: CustomExpression =
    SimpleCustomExpression(Some(StringLiteralCustomTerm(" ")), None)

  override def getNullValue: CustomExpression =
    SimpleCustomExpression(Some(NullLiteralCustomTerm()), None)

  override def size_of(value: CustomExpression): CustomExpression = SimpleCustomExpression(Some(IntLiteralCustomTerm(format.getOrElse("").length)), None)
  override def getUDFArgType: String = "String"
}

/**
 * Size comes from the target format, not the source one, since that is the shape the cast
 * produces.
 */
case class DateTimeTypeCastFormat(curFormat: Option[String], targetFormat: Option[String], delimiter: Option[String])
    extends CustomDataFormat {
  override def getUdfName = "Long"
  override def getDefaultValue: CustomExpression = SimpleCustomExpression(Some(StringLiteralCustomTerm(" ")), None)
  override def getNullValue: CustomExpression = SimpleCustomExpression(Some(NullLiteralCustomTerm()), None)
  override def size_of(value: CustomExpression): CustomExpression = SimpleCustomExpression(Some(IntLiteralCustomTerm(targetFormat.getOrElse("").length)), None)
  override def getUDFArgType: String = "String"
}
case class DateTypeCastFormat(
                               curFormat:    Option[String],
                               targetFormat: Option[String],
                               delimiter:    Option[String],
                               split:        Option[String] = None
                             ) extends CustomDataFormat {
  override def getUdfName: String = "Long"
  override def getDefaultValue: CustomExpression = SimpleCustomExpression(Some(StringLiteralCustomTerm(" ")), None)
  override def getNullValue: CustomExpression = SimpleCustomExpression(Some(NullLiteralCustomTerm()), None)
  override def size_of(value: CustomExpression): CustomExpression = SimpleCustomExpression(Some(IntLiteralCustomTerm(targetFormat.getOrElse("").length)), None)
  override def getUDFArgType: String = "String"
}

case class Comment(identifier: List[parse.IDENTIFIER]) extends CustomDefinition

/**
 * By default a number is a decimal with no reserved sign and not packed.
 */
case class NumberFormat(
                         precision:      Option[Int],
                         scale:          Option[Int],
                         delimiter:      Option[String],
                         theType:        String = "decimal",
                         miscProperties: Map[String, Any] = Map("signReserved" -> false, "packed" -> false)
                       )
  extends CustomDataFormat {

  /**
   * True for integer or long types, or any type whose scale is exactly 0, unless a zerofill
   * property is present; for example, a decimal with scale 0 is integral, but adding zerofill
   * makes it non-integral.
   */
  def isIntegral = {
    if (theType == "integer" || theType == "long" || (scale.isDefined && scale.get == 0)) !miscProperties
      .contains("zerofill")
    else false
  }
  override def getUdfName =
    if (isIntegral) {
      "Int"
    } else {
      "Double"
    }
  /**
   * Integral numbers default to Int 0, doubles or anything with a scale default to Double 0, and
   * the rest, such as a decimal with no scale, default to the string "0".
   */
  override def getDefaultValue: CustomExpression =
    SimpleCustomExpression(
      Some(
        if (isIntegral) {
          IntLiteralCustomTerm(0)
        } else if (theType == "double" || scale.isDefined) {
          DoubleLiteralCustomTerm(0)
        } else {
          StringLiteralCustomTerm("0")
        }
      ),
      None
    )
  override def getNullValue: CustomExpression = SimpleCustomExpression(Some(NullLiteralCustomTerm()), None)
  /**
   * A declared precision is taken as a fixed size; otherwise the size is a length call on the
   * value itself.
   */
  override def size_of(value: CustomExpression): CustomExpression =
    if (precision.isDefined) {
      SimpleCustomExpression(Some(IntLiteralCustomTerm(precision.get)), None)
    } else {
      FunctionCustomExpression("length", "length", List(value))
    }
  /**
   * Depends only on theType and not on isIntegral, so a scale-0 decimal has UDF name Int but still
   * takes a String argument.
   */
  override def getUDFArgType: String =
    if(theType == "integer") {
      "Int"
    } else if(theType == "long") {
      "Long"
    } else {
      "String"
    }
}

case class ByteFormat() extends CustomDataFormat {
  override def getUdfName = "Byte"
  override def getDefaultValue: CustomExpression = SimpleCustomExpression(Some(ByteLiteralCustomTerm(0)), None)
  override def getNullValue: CustomExpression = SimpleCustomExpression(Some(NullLiteralCustomTerm()), None)
  override def size_of(value: CustomExpression): CustomExpression = FunctionCustomExpression("length", "length", List(value))
  override def getUDFArgType: String = "Byte"
}

/**
 * The UDF name is the declared type name, falling back to "Record" when none is given.
 */
case class RecordFormat(rows: Seq[CustomSchemaRow], typeName:Option[String] = None) extends CustomDataFormat {
  override def getUdfName = typeName.getOrElse("Record")

  /**
   * Rows that carry their own expression keep it; the others take the default of their field type,
   * recursing into nested formats.
   */
  override def getDefaultValue: CustomExpression =
    RecordCustomExpression(rows.map(
      row =>
        if (row.theExpression.isDefined) RecordExpression(row.theVariable, row.theExpression)
        else RecordExpression(row.theVariable, Some(row.theType.getDefaultValue))
    ),
    typeName
    )
  override def getNullValue: CustomExpression =
    RecordCustomExpression(rows.map(
      row =>
        if (row.theExpression.isDefined) RecordExpression(row.theVariable, row.theExpression)
        else RecordExpression(row.theVariable, Some(row.theType.getNullValue))
    ),
      typeName
    )

  /**
   * Builds a right-nested sum, so [a, b, c] becomes a + (b + c) and a single item is returned as
   * is. The cases use List patterns, so an empty input matches neither and raises a MatchError.
   */
  private def generateSumExpression(input: Seq[CustomExpression]): CustomExpression = {
    input match {
      case last :: Nil => last
      case head :: tail => {
        BinOpCustomExpression("+", head, generateSumExpression(tail))
      }
    }
  }

  /**
   * Each field's size is computed on a lookup of that field in the value, and the field sizes are
   * then added together.
   */
  override def size_of(value: CustomExpression): CustomExpression =
    generateSumExpression(rows.map(
      row => row.theType.size_of(LookupCustomExpression(value, row.theVariable))
    ))

  override def getUDFArgType: String = "Row"

  /**
   * A record counts as parameterized as soon as any one of its field types is.
   */
  override def isParameterized: Boolean = rows.exists(_.theType.isParameterized)

  /**
   * Nested records get their own such default; every other field is the null of its type.
   */
  def getDefaultValueWithNonRecordAsNull(): CustomExpression =
    // Unlike getDefaultValue and getNullValue, this ignores row expressions and always derives
    // each value from the field type.
    RecordCustomExpression(rows.map(row => RecordExpression(row.theVariable, Some(row.theType match {
      case r: RecordFormat => r.getDefaultValueWithNonRecordAsNull()
      case t               => t.getNullValue
    }))), typeName)
}

case class ArrayFormat(
                        format:    CustomDataFormat,
                        elements:  Option[Any] = None,
                        isMutable: Boolean = false
                      ) extends CustomDataFormat {
  /**
   * The UDF name wraps the element's name, so Int elements give "Array[Int]", or
   * "ArrayBuffer[Int]" when mutable.
   */
  override def getUdfName =
    if (isMutable) {
      "ArrayBuffer[" + format.getUdfName + "]"
    } else {
      "Array[" + format.getUdfName + "]"
    }

  /**
   * A fixed Int count n gives n copies of the element default. A String other than "int" is taken
   * as a variable holding the length and becomes a transform over the range from 0 to that
   * variable, with "i" as the lambda parameter. Anything else gives an empty vector typed by the
   * element UDF name.
   */
  override def getDefaultValue: CustomExpression =
    elements match {
      case Some(n: Int) =>
        KeyExpression((0 until n).map(_ => format.getDefaultValue))
      case Some(s: String) if s != "int" => {
        ArrayColumnHigherFunctionExpression(
          RangeExpression(SimpleCustomExpression(Some(IntLiteralCustomTerm(0)), None),
            SimpleCustomExpression(None, Some(SimpleVariableCustomTerm(s)))),
          format.getDefaultValue,
          "transform", "i"
        )
      }
      case _ =>
        VectorCustomExpression(List(), None, Some(format.getUdfName))
    }
  override def getNullValue: CustomExpression = SimpleCustomExpression(Some(NullLiteralCustomTerm()), None)
  /**
   * Size is the element count times the size of element 0, so all elements are taken to be the
   * size of the first.
   */
  override def size_of(value: CustomExpression): CustomExpression = {
    BinOpCustomExpression(
      "*",
      FunctionCustomExpression("size", "size", List(value)),
      format.size_of(
        VectorIndexAssignmentCustomExpression(
          value,
          SimpleCustomExpression(Some(IntLiteralCustomTerm(0)), None)
        )
      )
    )
  }
  /**
   * Always an immutable Array type wrapping the element's argument type, whether or not isMutable
   * is set.
   */
  override def getUDFArgType: String = "Array[" + format.getUDFArgType + "]"
  override def isParameterized: Boolean = format.isParameterized
}

case class BooleanFormat() extends CustomDataFormat {
  override def getUdfName = "Boolean"
  override def getDefaultValue: CustomExpression = SimpleCustomExpression(Some(BooleanLiteralCustomTerm(false)), None)
  override def getNullValue: CustomExpression = SimpleCustomExpression(Some(NullLiteralCustomTerm()), None)
  override def size_of(value: CustomExpression): CustomExpression = SimpleCustomExpression(Some(IntLiteralCustomTerm(1)), None)
  override def getUDFArgType: String = "Boolean"
}

/**
 * The UDF name is the raw type name, and values are passed to UDFs as Any.
 */
case class UnknownFormat(typeName: String) extends CustomDataFormat {
  override def getUdfName                          = typeName
  override def getDefaultValue: CustomExpression =
    // A non-empty name gives an empty record expression of that type; an empty name throws.
    if(typeName.nonEmpty)
      RecordCustomExpression(Seq(), Some(typeName))
    else throw new Exception(s"Default Value not known for $typeName")

  override def getNullValue: CustomExpression      = SimpleCustomExpression(Some(NullLiteralCustomTerm()), None)
  /**
   * Size cannot be derived for an unknown type, so every call throws.
   */
  override def size_of(value: CustomExpression): CustomExpression = throw new Exception(
    s"size_of not supported for UnknownFormat $typeName"
  )
  override def getUDFArgType: String = "Any"
}
