package io.prophecy.abinitio.mp.ast

import scala.collection.mutable

// ==================== MP Format Types ====================

/** Skipped entry */
case class SkippedEntry() extends MPFormatAST

/** Number list */
case class NumberList(numbers: Seq[Int]) extends MPFormatAST

/** Parameter value */
case class ParameterValue(value: Option[Any]) extends MPFormatAST

/** Component type information */
case class ComponentType(name: String) extends MPFormatAST

/** Key information for parameters - supports simple, complex, and negated keys */
trait KeyInfo extends MPFormatAST {
  /**
   * Text form only; case-class equality still tells SimpleKeyInfo("a:b") and ComplexKeyInfo("a",
   * "b") apart, though both render "a:b".
   */
  def stringValue(): String
}

case class SimpleKeyInfo(key: String) extends KeyInfo {
  override def stringValue(): String = key
}

case class ComplexKeyInfo(parentKey: String, childKey: String) extends KeyInfo {
  /**
   * Joins with a colon, e.g. ComplexKeyInfo("in", "fmt") gives "in:fmt".
   */
  override def stringValue(): String = s"$parentKey:$childKey"
}

case class NegatedKeyInfo(key: String) extends KeyInfo {
  /**
   * Prefixes "!", so NegatedKeyInfo("x") gives "!x".
   */
  override def stringValue(): String = s"!$key"
}

// ==================== Parameter Parsing ====================

/** Parameter information during parsing */
case class ParameterInfo(
  key: KeyInfo,
  value: Option[Any] = None,
  typeString: Option[String] = None
) extends MPFormatAST

/** Parameter parsing context holding all parameters */
case class ParameterSet(
  parameters: mutable.LinkedHashMap[KeyInfo, (Option[Any], Option[ParameterInfo])] = mutable.LinkedHashMap()
) extends MPFormatAST
