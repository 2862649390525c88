/*
 * Models DML-style program pieces (rules, arguments, variables, transforms, fields, keys,
 * packages, type attributes and expressions) as case classes, most of whose toString methods
 * render them as DML source text. dml_transform and dml_package_info build their text by
 * concatenating the toString of their parts. dml_field_info's companion builds fields from
 * flat-file schema rows. dml_type_attribute_info's companion converts between attribute pairs,
 * format property maps and FFDataFormat subtypes. dml_expression_info's companion flattens custom
 * expression trees into an operator and operand strings.
 */
package io.prophecy.libs

import io.prophecy.abinitio.xfr.ast.{
  BinOpCustomExpression,
  CustomExpression,
  DoubleLiteralCustomTerm,
  IntLiteralCustomTerm,
  LongLiteralCustomTerm,
  SimpleCustomExpression,
  SimpleVariableCustomTerm,
  StringLiteralCustomTerm
}

import scala.collection.mutable.ListBuffer

object AbinitioDMLs {
  /**
   * A priority of Int.MaxValue renders without a number, as "lhs :: rhs;". Any other priority sits
   * between the colons, e.g. dml_rule("out.a", "in.a", 2) gives "out.a :2: in.a;". The comment is
   * never rendered.
   */
  case class dml_rule(lhs: String, rhs: String, priority: Int, comment: String = "") {
    override def toString: String =
      if (priority == Int.MaxValue)
        s"$lhs :: $rhs;"
      else
        s"$lhs :$priority: $rhs;"
  }

  /**
   * The type comes first and the result is trimmed, so an empty type leaves just the name:
   * dml_arg("out", "") renders as "out", which is how dml_transform's default output appears.
   */
  case class dml_arg(name: String, dml_type: String, comment: String = "") {
    override def toString: String =
      s"$dml_type $name".trim
  }

  /**
   * Renders "let <type> <name>" plus " = <init>" only when init is non-empty, always ending in
   * ";", e.g. dml_variable("x", "int", "0") gives "let int x = 0;". The comment is not rendered.
   */
  case class dml_variable(name: String, dml_type: String, init: String, comment: String = "") {
    override def toString: String = {
      val finalDecl = s"let $dml_type $name"
      val finalDecl2 =
        if (init.nonEmpty)
          s"$finalDecl = $init"
        else
          finalDecl
      s"$finalDecl2;"
    }
  }

  /**
   * The statement text is emitted verbatim, and the comment is dropped.
   */
  case class dml_statement(statement: String, comment: String = "") {
    override def toString: String =
      s"$statement"
  }

  /**
   * The defaults describe a function fn0 with no inputs and one untyped output named "out".
   */
  case class dml_transform(
    function_name: String = "fn0",
    inputs:        Array[dml_arg] = Array(),
    outputs:       Array[dml_arg] = Array(dml_arg("out", "")),
    locals:        Array[dml_variable] = Array(),
    statements:    Array[dml_statement] = Array(),
    rules:         Array[dml_rule] = Array(),
    includes:      Array[String] = Array()
  ) {

    /**
     * The layout is include lines, then the header "outputs::name(inputs)=", "begin", then the
     * locals, statements and rules blocks, then "end;". Each block is followed by a newline only
     * when non-empty, so a default transform renders as "out::fn0()=\nbegin\nend;\n".
     */
    override def toString: String = {
      val sb = new StringBuilder
      // Entries not already starting with "include " are wrapped in double quotes. The set drops
      // duplicates, so the lines follow the set's iteration order rather than the array's.
      sb ++= includes.map(x => if(x.startsWith("include ")) x else s"include " + '"' + x + '"').toSet.mkString("\n")
      // The newline is added only when there are includes, so the header otherwise starts the
      // text.
      sb ++= (if(includes.nonEmpty) "\n" else "")
      sb ++= outputs.map(_.toString).mkString(", ")
      sb ++= "::"
      sb ++= s"$function_name("
      sb ++= inputs.map(_.toString).mkString(", ")
      sb ++= ")=\nbegin\n"
      sb ++= locals.map(_.toString).mkString("\n")
      sb ++= (if(locals.nonEmpty) "\n" else "")
      sb ++= statements.map(_.toString).mkString("\n")
      sb ++= (if(statements.nonEmpty) "\n" else "")
      sb ++= rules.map(_.toString).mkString("\n")
      sb ++= (if (rules.nonEmpty) "\n" else "")
      sb ++= "end;\n"
      sb.toString()
    }
  }

  /**
   * Array aliases for the vector types, and a plain Long for lookup identifiers.
   */
  type dml_field_info_vec = Array[dml_field_info]

  type dml_rule_vec = Array[dml_rule]

  type dml_key_info_vec = Array[dml_key_info]

  type dml_type_info_vec = Array[dml_type_info]

  type dml_include_vec = Array[String]

  type lookup_identifier_type = Long

  object dml_field_info {
    /**
     * Converts a compound or simple schema row into a field; any other FFSchemaRow subtype fails
     * with a MatchError.
     */
    def getInstance(row: FFSchemaRow): dml_field_info =
      row match {
        case c: FFCompoundSchemaRow =>
          // The compound's own name is cleared before rendering so the type text carries no name;
          // the name goes into the separate name field instead.
          val dml_type =
            c.copy(
                compound = c.compound match {
                  case s: FFStructType      => s.copy(name1 = "")
                  case s: FFStructArrayType => s.copy(name1 = "")
                  case u: FFUnionType       => u.copy(name = None)
                  case other                => other
                }
              )
              .toString

          dml_field_info(
            name = c.compound.name.getOrElse(""),
            dml_type = if (dml_type.endsWith(";")) {
              dml_type.substring(0, dml_type.length - 1)
            } else {
              dml_type
            },
            default = "",
            condition = "",
            nullable = 0,
            nullflag = 0,
            form = c.getForm
          )
        // The default is the rendered value. nullable is 1 for any FFNullDefaultVal, while
        // nullflag is 1 only when that null default holds no value.
        case s: FFSimpleSchemaRow =>
          dml_field_info(
            name = s.name,
            dml_type = s.format.toString,
            default = s.value
              .toString,
            condition = "",
            nullable = if (s.value.isInstanceOf[FFNullDefaultVal]) 1 else 0,
            nullflag = s.value match {
              case c: FFNullDefaultVal if c.value.isEmpty => 1
              case _ => 0
            },
            form = s.format.getForm
          )
      }

  }

  /**
   * nullable and nullflag are 0/1 flags. comment, typename, offset and includes are carried along
   * but unused by toString.
   */
  case class dml_field_info(
    name:        String,
    dml_type:    String,
    default:     String,
    condition:   String,
    nullable:    Byte,
    nullflag:    Byte,
    form:        String = "string",
    comment:     String = null,
    typename:    String = null,
    offset:      Integer = null,
    includes:    Array[String] = Array()
  ) {
    override def toString: String = {
      // NULL(...) rendering of defaults is switched off
      val defaultValue = if (nullable == 1 && default.nonEmpty && false) {
        s"NULL($default)"
      } else if (nullable == 1 && default.isEmpty && false) {
        s"NULL"
      }
      else {
        s"$default"
      }
      // Single quotes in the type and name become double quotes, e.g. a type string('|') becomes
      // string("|").
      val newFieldHalf = s"$dml_type $name".replaceAll("'", "\"").trim

      // For example, type "decimal(10)", name "id" and default "0" give "decimal(10) id = 0 ;",
      // while an empty or blank default gives "decimal(10) id ;".
      val newField = if(defaultValue.trim.isEmpty)
        s"$newFieldHalf ;"
      else
        s"""$newFieldHalf = $defaultValue ;""".replaceAll("'", "\"")

      // A non-empty condition wraps the declaration as "if(cond) decl", with single quotes in the
      // condition also turned into double quotes.
      val conditionalField = if(condition.nonEmpty)
        s"""if(${condition.replaceAll("'", "\"")}) $newField"""
      else
        newField

      conditionalField
    }
  }

  type dml_field_info_item_vec = Array[String]

  object file_information_type {
    /**
     * Unlike the constructor defaults (flags 1, type "FILE"), this instance has every flag 0, an
     * empty file_type and empty user and group names.
     */
    val fileNotFoundInfo =
      file_information_type(0, 0, 0, 0, "", 0L, 0L, 0L, 0L, 0L, 0L, 0L, 0L, "", "")
  }

  /**
   * The defaults describe a found, readable, writeable and executable "FILE" with zero size, ids
   * and times.
   */
  case class file_information_type(
    found:       Byte = 1,
    readable:    Byte = 1,
    writeable:   Byte = 1,
    executable:  Byte = 1,
    file_type:   String = "FILE",
    size:        Long = 0L,
    blocks:      Long = 0L,
    uid:         Long = 0L,
    gid:         Long = 0L,
    inode:       Long = 0L,
    device:      Long = 0L,
    created:     Long = 0L,
    modified:    Long = 0L,
    username:    String = "",
    groupname:   String = ""
  )

  /**
   * Carries the same fields as file_information_type, preceded by the list of paths.
   */
  case class multifile_information_type(
    paths:       Array[String] = Array(),
    found:       Byte = 1,
    readable:    Byte = 1,
    writeable:   Byte = 1,
    executable:  Byte = 1,
    file_type:   String = "FILE",
    size:        Long = 0L,
    blocks:      Long = 0L,
    uid:         Long = 0L,
    gid:         Long = 0L,
    inode:       Long = 0L,
    device:      Long = 0L,
    created:     Long = 0L,
    modified:    Long = 0L,
    username:    String = "",
    groupname:   String = ""
  )

  object multifile_information_type {

    /**
     * Copies every field positionally after the paths, so a field added to either class must be
     * added here in the same order.
     */
    def fromFileInformationType(
      paths:           Array[String],
      fileInformationType: file_information_type
    ): multifile_information_type =
      multifile_information_type(
        paths,
        fileInformationType.found,
        fileInformationType.readable,
        fileInformationType.writeable,
        fileInformationType.executable,
        fileInformationType.file_type,
        fileInformationType.size,
        fileInformationType.blocks,
        fileInformationType.uid,
        fileInformationType.gid,
        fileInformationType.inode,
        fileInformationType.device,
        fileInformationType.created,
        fileInformationType.modified,
        fileInformationType.username,
        fileInformationType.groupname
      )

  }

  case class table_property(
    storage_type: String = ""
  )

  case class dml_range_t(first: Int, last: Int)

  object dml_key_info {
    /**
     * Keys with blank field names are skipped and the rest are joined with "; " inside braces,
     * e.g. keys a and "b" with modifier "descending" give "{a; b descending}". An empty or
     * all-blank input gives "{}".
     */
    def generateKey(keyInfos: Array[dml_key_info]): String = {
      val innerVal = keyInfos.filterNot(_.field_name.trim.isEmpty).map(_.toString).mkString("; ")
      s"{$innerVal}"
    }
  }

  case class dml_key_info(field_name: String, modifiers: Array[String] = Array()) {
    /**
     * The modifiers are space-joined after the name, and the result is trimmed so a key without
     * modifiers renders as just its name.
     */
    override def toString: String = s"$field_name ${modifiers.mkString(" ")}".trim

    /**
     * Overridden because the generated case-class equality compares the Array field by reference.
     * Converting to List makes keys with the same name and the same modifiers in the same order
     * equal.
     */
    override def equals(obj: Any): Boolean = {
      obj match {
        case k: dml_key_info => k.field_name == field_name && k.modifiers.toList == modifiers.toList
        case _ => false
      }
    }

    /**
     * Hashes the same name and modifier-list pair that equals compares, so equal keys collide in
     * sets and maps.
     */
    override def hashCode(): Int = (field_name, modifiers.toList).hashCode()
  }

  case class dml_package_info(
    package_name: String = "",
    attributes:   Array[String] = Array(),
    members:      Array[dml_package_member] = Array(),
    includes:     Array[String] = Array()) {

    /**
     * Emits "package name;" only for a non-blank name, then one quoted include line per entry,
     * then one line per member. Unlike dml_transform, the includes are always wrapped in quotes
     * and are not de-duplicated, and the attributes are not rendered.
     */
    override def toString: String = {
      val result = new StringBuilder
      if (package_name.trim.nonEmpty) {
        result ++= s"""package $package_name;\n"""
      }
      includes.foreach {
        curInclude =>
          result ++= s"""include "$curInclude";\n"""
      }
      members.foreach {
        curMem =>
          result ++= s"""${curMem.toString}\n"""
      }
      result.toString()
    }
  }

  object dml_package_member {
    /**
     * These constants are the form strings that dml_package_member.toString matches on.
     */
    final val METADATA = "metadata"
    final val TYPE = "type"
    final val LET = "let"
    final val CONSTANT = "constant"
    final val FUNCTION = "transform"
  }

  case class dml_package_member(
    form:          String = null,
    dml_type:      String = "",
    name:          String = "",
    value:         String = "",
    beforecomment: String = "",
    aftercomment:  String = ""
  ) {
    /**
     * metadata gives "metadata type = T;", type gives "type N = T;", and let or constant give "let
     * T N = V;" or "let T N;" when the value is empty. transform returns the value as pre-rendered
     * text. Any other form, including the null default, throws a MatchError.
     */
    override def toString: String =
      form match {
        case "metadata" =>
          s"$form type = $dml_type;"
        case "type" =>
          s"$form $name = $dml_type;"
        case "let" | "constant" if value.nonEmpty =>
          s"$form $dml_type $name = $value;"
        case "let" | "constant" =>
          s"$form $dml_type $name;"
        case "transform" =>
          value
      }
  }

  /**
   * Sizes and lengths are held as strings, with "0" as the default.
   */
  case class dml_type_info(
    form:         String = null,
    size:         String = "0",
    length:       String = "0",
    element_type: String = "",
    typename:   String = "",
    index_type: String = "",
    index_expr: String = "",
    attributes: Array[dml_type_attribute_info] = Array(),
    includes:   Array[String] = Array())

  object dml_type_attribute_info {

    def getAttributeInfoFromPropertyMap(
      propertyMap: Map[String, Any]
    ): Array[dml_type_attribute_info] = {
      // Known property names become attribute key/value pairs and unknown names are dropped, in
      // the map's iteration order. e.g. Map("signed" -> false, "ebcdic" -> true) gives
      // signedness=unsigned and charset=ebcdic. The zoned and overpunch entries ignore their
      // value.
      propertyMap.map {
        case ("zoned_ebcdic", _)                  => Some(dml_type_attribute_info("zoned", "ebcdic"))
        case ("zoned_ascii", _) | ("zoned", _)    => Some(dml_type_attribute_info("zoned", "ascii"))
        case ("overpunch_ebcdic", _)              => Some(dml_type_attribute_info("overpunch", "ebcdic"))
        case ("overpunch_ascii", _)               => Some(dml_type_attribute_info("overpunch", "ascii"))
        case ("endian", value)                    => Some(dml_type_attribute_info("endianness", value.toString))
        case ("packed", value)                    => Some(dml_type_attribute_info("packed", value.toString))
        // The value's text must parse as a Boolean; otherwise toBoolean throws an
        // IllegalArgumentException.
        case ("signed", value)                    => Some(dml_type_attribute_info("signedness", if (value.toString.toBoolean) "signed" else "unsigned"))
        case ("signReserved", value)              => Some(dml_type_attribute_info("sign_reserved", value.toString))
        case ("century", value)                   => Some(dml_type_attribute_info("century", value.toString))
        case ("ebcdic", value) if value.toString.toBoolean => Some(dml_type_attribute_info("charset", "ebcdic"))
        // A false ebcdic flag produces no attribute at all rather than a charset entry.
        case ("ebcdic", _)                        => None
        case ("charset", value)                   => Some(dml_type_attribute_info("charset", value.toString))
        case _                                    => None
      }.filter(_.isDefined).map(_.get).toArray
    }

    def getPropertyMapFromAttributeInfo(attributes: Array[dml_type_attribute_info] = Array()): Map[String, Any] = {
      // Reverses the mapping above for the listed shapes only. endian, packed, sign_reserved and
      // century are kept only when their value is "true" or "false", and keys such as delimited,
      // prec, scale and picture fall to None. zoned ascii comes back as "zoned", which the forward
      // mapping also accepts. On duplicate keys, the later entry wins in toMap.
      attributes.map {
        case dml_type_attribute_info("zoned", "ebcdic")       => Some("zoned_ebcdic", true)
        case dml_type_attribute_info("zoned", "ascii")        => Some("zoned", true)
        case dml_type_attribute_info("overpunch", "ebcdic")   => Some("overpunch_ebcdic", true)
        case dml_type_attribute_info("overpunch", "ascii")    => Some("overpunch_ascii", true)
        case dml_type_attribute_info("endianness", value @ ("true" | "false")) => Some("endian", value)
        case dml_type_attribute_info("packed", value @ ("true" | "false"))     => Some("packed", value.toBoolean)
        case dml_type_attribute_info("signedness", "signed")   => Some("signed", true)
        case dml_type_attribute_info("signedness", "unsigned") => Some("signed", false)
        case dml_type_attribute_info("sign_reserved", value @ ("true" | "false")) => Some("signReserved", value.toBoolean)
        case dml_type_attribute_info("century", value @ ("true" | "false"))       => Some("century", value.toBoolean)
        case dml_type_attribute_info("charset", "ebcdic")     => Some("ebcdic", true)
        case dml_type_attribute_info("charset", other)        => Some("charset", other)
        case _                                                => None
      }.filter(_.isDefined).map(_.get).toMap
    }

    /**
     * Takes the first attribute of each structural key. prec and scale are parsed with toInt,
     * which throws NumberFormatException on non-integer text. miscProperties ignores the
     * structural keys because the reverse mapping drops them.
     */
    def getDataFormatPartialInfo(attributes: Array[dml_type_attribute_info]): PartialDataFormat = {
      PartialDataFormat(
        delimiter = attributes.find(_.key == "delimited").map(_.value),
        precision = attributes.find(_.key == "prec").map(_.value.toInt),
        scale = attributes.find(_.key == "scale").map(_.value.toInt),
        format = attributes.find(_.key == "picture").map(_.value),
        miscProperties = getPropertyMapFromAttributeInfo(attributes)
      )
    }

    /**
     * Each matched format contributes a "delimited" attribute when its name carries a delimiter,
     * plus format-specific entries. Where misc properties are used, they come first. A format
     * whose name is null, or an unmatched type, yields an empty array.
     */
    def getInstances(dataFrormat: FFDataFormat): Array[dml_type_attribute_info] = dataFrormat match {

      // Dates additionally need non-null name.name and delimiter; if either is null, this case is
      // skipped. Both branches read format.get, which throws when the format is None.
      case x: FFDateFormat if (x.name ne null) && (x.name.name ne null) && (x.name.delimiter ne null) =>
        val delimiter = x.name.delimiter
        getAttributeInfoFromPropertyMap(x.miscProperties) ++
        (if (delimiter.isDefined)
          Array(
            dml_type_attribute_info(
              key = "delimited",
              value = delimiter.get
            ),
            dml_type_attribute_info(
              key = "picture",
              value = x.format.get
            )
          )
        else
          Array(
            dml_type_attribute_info(
              key = "picture",
              value = x.format.get
            )
          ))

      // Datetimes emit only delimited and picture, without misc properties.
      case x: FFDateTimeFormat if (x.name ne null) =>
        val delimiter = x.name.delimiter
        if (delimiter.isDefined)
          Array(
            dml_type_attribute_info(
              key = "delimited",
              value = delimiter.get
            ),
            dml_type_attribute_info(
              key = "picture",
              value = x.format.get
            )
          )
        else
          Array(
            dml_type_attribute_info(
              key = "picture",
              value = x.format.get
            )
          )

      // For example, delimiter Some(","), precision Some(10) and scale Some(2) append
      // delimited=",", prec="10" and scale="2" after the misc attributes.
      case x: FFNumberArrayFormat if (x.name ne null) =>
        val delimiter = x.name.delimiter
        val attributes = ListBuffer[dml_type_attribute_info]()
        if (delimiter.isDefined) {
          attributes += dml_type_attribute_info(
            key = "delimited",
            value = delimiter.get
          )
        }
        if (x.precision.isDefined) {
          attributes += dml_type_attribute_info(
            key = "prec",
            value = x.precision.get.toString
          )
        }
        if (x.scale.isDefined) {
          attributes += dml_type_attribute_info(
            key = "scale",
            value = x.scale.get.toString
          )
        }
        getAttributeInfoFromPropertyMap(x.miscProperties) ++ attributes

      // Same construction as the number-array case: delimited, prec and scale after the misc
      // properties.
      case x: FFNumberFormat if (x.name ne null) =>
        val delimiter = x.name.delimiter
        val attributes = ListBuffer[dml_type_attribute_info]()
        if (delimiter.isDefined) {
          attributes += dml_type_attribute_info(
            key = "delimited",
            value = delimiter.get
          )
        }
        if (x.precision.isDefined) {
          attributes += dml_type_attribute_info(
            key = "prec",
            value = x.precision.get.toString
          )
        }
        if (x.scale.isDefined) {
          attributes += dml_type_attribute_info(
            key = "scale",
            value = x.scale.get.toString
          )
        }
        getAttributeInfoFromPropertyMap(x.miscProperties) ++ attributes

      // String arrays emit delimited and prec only, with no misc properties.
      case x: FFStringArrayFormat if (x.name ne null) =>
        val delimiter = x.name.delimiter
        val attributes = ListBuffer[dml_type_attribute_info]()
        if (delimiter.isDefined) {
          attributes += dml_type_attribute_info(
            key = "delimited",
            value = delimiter.get
          )
        }
        if (x.precision.isDefined) {
          attributes += dml_type_attribute_info(
            key = "prec",
            value = x.precision.get.toString
          )
        }
        attributes.toArray

      // Plain strings read their misc properties from the optional props map, treating None as
      // empty.
      case x: FFStringFormat if (x.name ne null) =>
        val delimiter = x.name.delimiter
        val attributes = ListBuffer[dml_type_attribute_info]()
        if (delimiter.isDefined) {
          attributes += dml_type_attribute_info(
            key = "delimited",
            value = delimiter.get
          )
        }
        if (x.precision.isDefined) {
          attributes += dml_type_attribute_info(
            key = "prec",
            value = x.precision.get.toString
          )
        }
        getAttributeInfoFromPropertyMap(x.props.getOrElse(Map())) ++ attributes

      // Unknown, void and struct formats contribute only the delimiter.
      case x: FFUnknownFormat if (x.name ne null) =>
        val delimiter = x.name.delimiter
        val attributes = ListBuffer[dml_type_attribute_info]()
        if (delimiter.isDefined) {
          attributes += dml_type_attribute_info(
            key = "delimited",
            value = delimiter.get
          )
        }
        attributes.toArray

      case x: FFVoidFormat if (x.name ne null) =>
        val delimiter = x.name.delimiter
        val attributes = ListBuffer[dml_type_attribute_info]()
        if (delimiter.isDefined) {
          attributes += dml_type_attribute_info(
            key = "delimited",
            value = delimiter.get
          )
        }
        attributes.toArray

      case x: FFStructFormat if (x.name ne null) =>
        val delimiter = x.name.delimiter
        val attributes = ListBuffer[dml_type_attribute_info]()
        if (delimiter.isDefined) {
          attributes += dml_type_attribute_info(
            key = "delimited",
            value = delimiter.get
          )
        }
        attributes.toArray

      case _ => Array()
    }

  }

  /**
   * Structural format options pulled out of attributes by getDataFormatPartialInfo, with the
   * remaining recognised options in miscProperties.
   */
  case class PartialDataFormat(
    delimiter: Option[String] = None,
    precision: Option[Int] = None,
    scale: Option[Int] = None,
    format: Option[String] = None,
    miscProperties: Map[String, Any] = Map()
  )

  case class dml_type_attribute_info(key: String, value: String)

  case class decode_datetime_type(
    year:        Integer,
    month:       Integer,
    day:         Integer,
    hour:        Integer,
    minute:      Integer,
    second:      Integer,
    microsecond: Integer
  )

  case class parameter_info_type(
    name:                    String,
    value:                   String,
    interpretation:          String = "pdl",
    value_in_file:           Byte = 0,
    interpret_file_contents: Byte = 0,
    overridable:             Byte = 1
  )

  case class pset_info_type(
    prototype:      String,
    analysis_level: String = "expand",
    parameters:     Array[parameter_info_type]
  )

  object dml_expression_info {

    /**
     * Renders an expression tree as infix text by recursion, without parentheses, so nesting is
     * lost: a tree for a + (b * c) prints "a + b * c". String literals are quoted without
     * escaping. A simple term must hold exactly one of a literal or a variable name; otherwise it
     * throws.
     */
    private def getOperand(input: CustomExpression): String = {
      input match {
        case cteBinOp: BinOpCustomExpression =>
          s"${getOperand(cteBinOp.term1)} ${cteBinOp.op} ${getOperand(cteBinOp.term2)}"
        case cteSimple: SimpleCustomExpression =>
          (cteSimple.lit, cteSimple.name) match {
            case (Some(StringLiteralCustomTerm(value)), None) => "\"" + value + "\""
            case (Some(IntLiteralCustomTerm(value)), None) => s"$value"
            case (Some(DoubleLiteralCustomTerm(value)), None) => s"$value"
            case (Some(LongLiteralCustomTerm(value)), None) => s"$value"
            case (None, Some(SimpleVariableCustomTerm(name))) => name
            case _ => throw new Exception(s"Get Operand not supported for $input")
          }

        case _ => throw new Exception(s"Get Operand not supported for $input")
      }
    }

    /**
     * Only a top-level binary expression is accepted. Its "and"/"or" become "&&"/"||", e.g. a and
     * b gives operator "&&" with operands ["a", "b"], but operators nested inside the operands
     * keep their original spelling.
     */
    def getDMLExpressionInfo(expression: CustomExpression): dml_expression_info = {
      expression match {
        case cteBinOp: BinOpCustomExpression =>
          val operator = cteBinOp.op match {
            case "and" => "&&"
            case "or" => "||"
            case other => other
          }

          dml_expression_info(
            form = "binary",
            dml_type = "",
            operator = operator,
            operands = Array(getOperand(cteBinOp.term1), getOperand(cteBinOp.term2))
          )
        case _ => throw new Exception(s"expression $expression not supported")
      }
    }

    /**
     * Joins the operands around the operator, e.g. "a && b". The parenthesized flag is not
     * consulted, and any form other than "binary" throws.
     */
    def getExpressionInString(dmlExpressionInfo: dml_expression_info): String = {
      dmlExpressionInfo.form match {
        case "binary" =>
          dmlExpressionInfo.operands.mkString(s" ${dmlExpressionInfo.operator} ")
        case _ =>
          throw new Exception(s"$dmlExpressionInfo not supported")
      }
    }
  }

  /**
   * parenthesized is a 0/1 flag that defaults to 0.
   */
  case class dml_expression_info(form: String, dml_type: String, operator: String, parenthesized: Byte = 0, operands: Array[String])

  /**
   * Holds the same parts as dml_transform plus a package name, with no rendering of its own.
   */
  case class dml_transform_info(
    name:         String,
    package_name: String,
    outputs:      Array[dml_arg],
    inputs:       Array[dml_arg],
    locals:       Array[dml_variable],
    statements:   Array[dml_statement],
    rules:        Array[dml_rule],
    includes:     Array[String] = Array())
}
