/*
 * Describes a numeric field and turns it into generated Scala or a type declaration string.
 * toString picks a type keyword from the Spark type name and delimiter, then builds parameters
 * from the delimiter, precision and scale. It appends leftover properties and then prefixes the
 * packed, endian, unsigned and ebcdic modifiers in that order, so ebcdic ends up outermost. The
 * typename property is left out of the generated Scala and surfaces only through getTypeName.
 */
package io.prophecy.libs

case class FFNumberFormat(
  name:           FFTypeName,
  precision:      Option[Int],
  scale:          Option[Int],
  miscProperties: Map[String, Any] = Map("signReserved" -> false, "packed" -> false)
) extends FFDataFormat {
  override def toScala: String = {
    // Each property becomes a "key" -> value pair, with quotes added only around String values;
    // for example, signReserved false yields "signReserved" -> false.
    val miscPropertiesScala = miscProperties
      .filterNot(_._1 == "typename")
      .map(kv =>
        s""""${kv._1}" -> ${if (kv._2.isInstanceOf[String])
          "\"" + kv._2 + "\""
        else
          String.valueOf(kv._2)}"""
      )
      .mkString(", ")
    s"""FFNumberFormat(${name.toScala}, ${precision}, ${scale}, Map($miscPropertiesScala))"""
  }

  override def getSparkType: String = name.name

  override def toString: String = {

    val delimiter = name.delimiter

    // Without a decimal_point property the separator is a comma followed by a space.
    val decimalPoint: String = miscProperties.getOrElse("decimal_point", "Comma").toString match {
      case "Period" => "."
      case "Comma"  => ", "
    }

    // Case order matters: a delimiter with neither precision nor scale means decimal whatever the
    // Spark type. Otherwise the Spark type name decides, and unmatched names fall back to integer.
    val typeString = (name.name, delimiter, precision, scale) match {
      case (_, Some(delimiterString), None, None)           => "decimal"
      case ("DoubleType", _, _, _)                          => "double"
      case ("FloatType", _, _, _)                           => "float"
      case ("DecimalType", _, _, _)                         => "decimal"
      case ("LongType", _, _, _)                            => "long"
      case _                                                => "integer"
    }

    val mainParamPart = (delimiter, precision, scale) match {
      case (Some(delimiterString), Some(precisionNumber), Some(scaleNumber)) =>
        "\"" + escapeCharacters(delimiterString) + "\", " + scaleNumber + ", maximum_length=" + precisionNumber
      case (None, Some(precisionNumber), Some(scaleNumber)) => {
        // A period separator adds one to the precision, so precision 10 and scale 2 give 11.2.
        // With the default comma they give "10, 2".
        val numberPart = ((if (decimalPoint == ".")
                             precisionNumber + 1
                           else precisionNumber) + decimalPoint + scaleNumber)

        // A non-empty runlengthInfo property is placed before the numbers, separated by a comma.
        val runlengthInfo = miscProperties.getOrElse("runlengthInfo", "").toString
        if (runlengthInfo.nonEmpty)
          runlengthInfo + ", " + numberPart
        else
          numberPart
      }
      case (Some(delimiterString), Some(precisionNumber), None) =>
        "\"" + escapeCharacters(delimiterString) + "\", maximum_length=" + precisionNumber
      case (None, Some(precisionNumber), None) => {
        val numberPart    = precisionNumber.toString
        val runlengthInfo = miscProperties.getOrElse("runlengthInfo", "").toString
        if (runlengthInfo.nonEmpty)
          runlengthInfo + ", " + numberPart
        else
          numberPart
      }
      case (Some(delimiterString), None, None) => "\"" + escapeCharacters(delimiterString) + "\""
      case (_, _, _)                           => ""
    }

    val isPacked = miscProperties.contains("packed") && miscProperties("packed").asInstanceOf[Boolean]
    // Properties outside the listed keys are rendered by FFTypeNameWithProperties with an empty
    // name. If that text is non-empty, it is appended after a comma.
    var extraPropPart: String = new FFTypeNameWithProperties(
      "",
      None,
      miscProperties.filterNot(kv =>
        Set("packed", "decimal_point", "endian", "unsigned", "max_len", "typename").contains(kv._1)
      )
    ).toString
    if (extraPropPart.nonEmpty)
      extraPropPart = ", " + extraPropPart

    var combinedString =
      // long, float and double never take parameters, and an empty parameter part also leaves only
      // the keyword.
      if (mainParamPart.nonEmpty && typeString != "long" && typeString != "float" && typeString != "double")
        typeString + "(" + mainParamPart + extraPropPart + ")"
      else
        typeString

    // Each prefix wraps the previous result, so packed, little endian and unsigned give "unsigned
    // little endian packed decimal(...)".
    if (isPacked)
      combinedString = "packed " + combinedString

    if (miscProperties.contains("endian")) {
      combinedString = miscProperties.getOrElse("endian", "big").toString + " endian " + combinedString
    }

    if (miscProperties.getOrElse("unsigned", false).asInstanceOf[Boolean])
      combinedString = "unsigned " + combinedString

    if (miscProperties.getOrElse("ebcdic", false).asInstanceOf[Boolean])
      combinedString = "ebcdic " + combinedString

    combinedString
  }

  /**
   * Precision serves as both size and length, and is -1 when absent.
   */
  override def getSize: String = precision.getOrElse(-1).toString

  override def getLength: String = precision.getOrElse(-1).toString

  override def getPropertyValue(key: String): Option[Any] = miscProperties.get(key)

  /**
   * Returns null when no typename property is set.
   */
  override def getTypeName(): String =
    if (miscProperties.contains("typename")) miscProperties("typename").toString
    else null

}
