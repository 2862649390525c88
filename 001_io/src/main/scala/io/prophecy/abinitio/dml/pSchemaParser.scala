/*
 * Turns the token list from the DML schema lexer into a schema tree, with unused tokens pruned
 * first by DiscardUnusedTokens and the rest walked through SchemaTokenReader. A fresh
 * pSchemaParser is built for each call, and its mutable map of type names starts from the default
 * types. Each "type x = ..." definition adds its entry while parsing runs, so a field can only use
 * a type name defined above it. Field types yield builder functions that fieldRows applies to each
 * comma-separated name, and toArray wraps a format when a vector suffix follows. The keep* flags
 * decide whether conditions, includes and function columns survive or are dropped.
 */
package io.prophecy.abinitio.dml

import io.prophecy.abinitio.xfr.ast.{CustomAssignStatement, CustomTransform, VarAssignCustomStatement}
import io.prophecy.abinitio.xfr.parse.CustomCompiler
import io.prophecy.libs._
import org.slf4j.{Logger, LoggerFactory}

import scala.collection.mutable
import scala.util.parsing.combinator.Parsers
import scala.util.parsing.input.{NoPosition, Position, Reader}

/**
 * Each rest call builds a new reader over the tail, leaving this one unchanged, which is what lets
 * the combinators backtrack to an earlier reader.
 */
class SchemaTokenReader(tokens: Seq[SchemaToken]) extends Reader[SchemaToken] {
  override def first: SchemaToken = tokens.head
  override def atEnd: Boolean = tokens.isEmpty
  override def pos: Position = tokens.headOption.map(_.pos).getOrElse(NoPosition)
  override def rest: Reader[SchemaToken] = new SchemaTokenReader(tokens.tail)

  // Runs on every reader construction, so with debugTokens on, one log line is written per token
  // position visited, backtracking included.
  if (pSchemaParser.debugTokens) {
    pSchemaParser.LOGGER.info("TOKENS: " + tokens.take(10).toString())
  }
}

case class FFSchemaRecords(recordDefinitions: Seq[FFSchemaRecordDefinition])             extends FFAST
case class FFSchemaRows(rows: Seq[FFSchemaRow])                                          extends FFAST
/**
 * name is Some only for "type name = ..." definitions; result relies on name.isEmpty to tell plain
 * records from type definitions.
 */
case class FFSchemaRecordDefinition(schemaRecord: FFSchemaRecord, name: Option[String] = None) extends FFAST

/**
 * Parses the SchemaToken stream of pSchemaLexer into the FF* schema tree. A DML holding a single
 * record gives its FFSchemaRecord; several records are merged into one record (merge) or come back
 * as FFSchemaRecords. "type name = ..." definitions are remembered, together with
 * AbinitioDefaultSchemaTypes, so fields declared with such a type name get its layout.
 */
object pSchemaParser {
  val LOGGER: Logger = LoggerFactory.getLogger(getClass)
  /**
   * Global flag read by each SchemaTokenReader when it is created; it is not tied to a single
   * parse.
   */
  var debugTokens    = false

  def apply(
    tokens:              Seq[SchemaToken],
    merge:               Boolean = true,
    keepConditions:      Boolean = false,
    keepIncludes:        Boolean = false,
    keepFunctionColumns: Boolean = false
  ): Either[pSchemaCompilationError, FFAST] =
    // A Left from pruning is returned as it is, and the parser is then never built.
    DiscardUnusedTokens(tokens).flatMap { pruned =>
      // A new parser per call keeps type definitions from one DML out of the next.
      val parser = new pSchemaParser(keepConditions, keepIncludes, keepFunctionColumns)
      parser.dml(new SchemaTokenReader(pruned)) match {
        case parser.Success(definitions, _) => Right(result(definitions, merge))
        // NoSuccess matches both Failure and Error; the location is that of the token where
        // parsing stopped.
        case parser.NoSuccess(msg, next)    => Left(pSchemaParserError(pLocation(next.pos.line, next.pos.column), msg))
      }
    }

  // Type definitions alone give the last type; otherwise the records that are not type definitions
  private def result(definitions: List[FFSchemaRecordDefinition], merge: Boolean): FFAST =
    // For "type a_t = ...; record ... end;", only the record has no name, so that record alone is
    // returned. With two plain records and merge on, their rows are concatenated in order into one
    // record of type "record".
    definitions.filter(_.name.isEmpty).map(_.schemaRecord) match {
      case Nil                  => definitions.last.schemaRecord
      case List(record)         => record
      case records if merge     => FFSchemaRecord("record", records.flatMap(_.rows))
      case _                    => FFSchemaRecords(definitions.filter(_.name.isEmpty))
    }
}

private class pSchemaParser(keepConditions: Boolean, keepIncludes: Boolean, keepFunctionColumns: Boolean)
    extends Parsers {
  override type Elem = SchemaToken

  /**
   * Every default definition must carry a name, since .get throws on None.
   */
  private val types = mutable.Map[String, FFSchemaRecord](
    AbinitioDefaultSchemaTypes.abinitioDefaultTypes.map(d => d.name.get -> d.schemaRecord): _*
  )
  /**
   * Merged under number properties so signReserved and packed are present as false unless a prefix
   * or argument sets them; toArray also uses this map as the properties of string arrays without
   * their own.
   */
  private val numberDefaults = Map[String, Any]("signReserved" -> false, "packed" -> false)

  /**
   * phrase fails unless every token is consumed, and rep1 needs at least one definition.
   */
  def dml: Parser[List[FFSchemaRecordDefinition]] = phrase(rep1(definition))

  /**
   * A named definition is tried first, then "metadata type =", then a bare type body.
   */
  def definition: Parser[FFSchemaRecordDefinition] =
    (TYPE() ~> name) ~ (EQUALS() ~> typeBody) <~ opt(SEMICOLON()) ^^ { case typeName ~ record =>
      // Registered inside the action, so it happens only once the whole definition has matched;
      // defining a name again replaces the earlier entry.
      types(typeName) = record
      FFSchemaRecordDefinition(record, Some(typeName))
    } |
      (METADATA() ~ TYPE() ~ EQUALS()) ~> typeBody <~ opt(SEMICOLON()) ^^ (FFSchemaRecordDefinition(_)) |
      typeBody <~ opt(SEMICOLON()) ^^ (FFSchemaRecordDefinition(_))

  def typeBody: Parser[FFSchemaRecord] =
    // includes written above the record header belong to the record, as its DML text prints them
    rep(includeRow) ~ opt(charset) ~ (RECORD() ~> rows <~ END() <~ opt(name)) ^^ { case includes ~ cs ~ rs =>
      // The charset name becomes the record type, so "ebcdic record ... end" gives record type
      // "ebcdic".
      FFSchemaRecord(cs.map(_._1).getOrElse("record"), includes.flatten ++ rs)
    } |
      (UNION() ~> rows <~ END() <~ opt(name)) ^^ (rs => FFSchemaRecord("record", List(FFCompoundSchemaRow(FFUnionType(), rs)))) |
      namedType ~ opt(arraySize) ^^ { case (typeName, record) ~ size =>
        record.rows match {
          case List(FFSimpleSchemaRow(_, f, v)) if record.recordType == "" =>
            FFSchemaRecord("", List(FFSimpleSchemaRow("", toArray(withTypeName(f, typeName), size), v)))
          // Without a vector suffix, a multi-row named type is returned unchanged; with one, its
          // rows are wrapped in a struct array that keeps the type name.
          case _ if size.isEmpty => record
          case rs => FFSchemaRecord("", List(FFCompoundSchemaRow(FFStructArrayType("", size.get, Some(typeName)), rs)))
        }
      } |
      format ~ opt(arraySize) ^^ { case f ~ size =>
        // A void format marks the record type "void"; every other bare format gives "".
        FFSchemaRecord(if (f.isInstanceOf[FFVoidFormat]) "void" else "", List(FFSimpleSchemaRow("", toArray(f, size), FFNoDefaultVal())))
      }

  def rows: Parser[List[FFSchemaRow]] = rep(row) ^^ (_.flatten)

  /**
   * Order matters: "if"/"else" and include rows are tried before compound and field rows.
   */
  def row: Parser[List[FFSchemaRow]] = conditionalRow | includeRow | compoundRow | fieldRows

  def conditionalRow: Parser[List[FFSchemaRow]] =
    (IF() ~ OPAREN()) ~> condition ~ (CPAREN() ~> row) ^^ { case c ~ r => conditional(c, r) } |
      ELSE() ~> row ^^ (r => conditional("else", r))

  private def conditional(condition: String, rows: List[FFSchemaRow]) =
    // Without keepConditions, rows from every branch are kept as unconditional rows.
    if (keepConditions) rows.map(FFConditionalSchemaRow(condition, _)) else rows

  // Condition text: the tokens up to the closing parenthesis, nested parentheses included
  def condition: Parser[String] =
    // Stops before an unmatched closing parenthesis, which conditionalRow then consumes. Tokens a,
    // >, =, 5 are joined as "a > = 5" and repaired to "a >= 5".
    rep((OPAREN() ~> condition <~ CPAREN()) ^^ ("(" + _ + ")") | acceptMatch("condition", {
      case t if t != OPAREN() && t != CPAREN() => tokenText(t)
    })) ^^ (_.mkString(" ").replace("= =", "==").replace("! =", "!=").replace("> =", ">=").replace("( ", "("))

  /**
   * include is lexed as an ordinary identifier, so it is matched by text; without keepIncludes the
   * row is parsed and discarded.
   */
  def includeRow: Parser[List[FFSchemaRow]] =
    (IDENTIFIER("include") ~> stringLiteral <~ opt(SEMICOLON())) ^^ (path =>
      if (keepIncludes) List(FFIncludeFileRow(path)) else Nil
    )

  def compoundRow: Parser[List[FFSchemaRow]] =
    (RECORD() | UNION()) ~ rows ~ (END() ~> opt(arraySize)) ~ opt(name) <~ opt(EQUALS() ~ defaultValue) <~ SEMICOLON() ^^ {
      // A union ignores any vector suffix.
      case UNION() ~ rs ~ _ ~ n           => List(FFCompoundSchemaRow(FFUnionType(n), rs))
      // size is itself an Option, so "end[]" still makes a struct array, with no known size.
      case _ ~ rs ~ Some(size) ~ n        => List(FFCompoundSchemaRow(FFStructArrayType(n.getOrElse(""), size), rs))
      case _ ~ rs ~ None ~ n              => List(FFCompoundSchemaRow(FFStructType(n.getOrElse("")), rs))
    }

  // "string(",") a, b;", "my_type_t[4] c;", "string(10) f() = "...";"; a function column is kept
  // only with keepFunctionColumns
  def fieldRows: Parser[List[FFSchemaRow]] =
    // value is None when there is no "=", Some(None) when an expression was dropped and
    // Some(Some(v)) for a value. With Some(None), flatMap yields nothing, so the field is left
    // out. defaultValue is tried first; "= 1 + 2" fails its semicolon guard and falls to
    // expression.
    fieldType ~ opt(arraySize) ~ rep1sep(fieldName, COMMA()) ~ opt(EQUALS() ~> (defaultValue ^^ (Some(_)) | expression)) <~
      SEMICOLON() ^^ { case makeRow ~ size ~ names ~ value =>
        names
          .filter(n => keepFunctionColumns || !n.endsWith("()"))
          .flatMap(n => value.map(_.map(makeRow(n, size, _))).getOrElse(Some(makeRow(n, size, FFNoDefaultVal()))))
      }

  // A computed value that is not a literal, compiled as a transform expression when function
  // columns are kept; its row is left out when that fails
  def expression: Parser[Option[FFDefaultVal]] =
    // Takes every token up to the semicolon, leaving the semicolon for fieldRows.
    rep1(acceptMatch("expression", { case t if t != SEMICOLON() => tokenText(t) })) ^^ { text =>
      if (!keepFunctionColumns) None
      else
        // The text is wrapped in a let statement so CustomCompiler can parse it; only a single
        // assignment with an expression is accepted, any other result gives None.
        CustomCompiler(s"let string(1) v = ${text.mkString(" ")};", Map.empty) match {
          case Right(CustomTransform(Seq(CustomAssignStatement(Some(VarAssignCustomStatement(_, _, Some(e))), _, _)))) =>
            Some(FFExpressionDefaultVal(e))
          case _ => None
        }
    }

  /**
   * Returns a builder taking name, vector suffix and default so one type can serve several
   * comma-separated names. The outer Option of size tells whether brackets were present and the
   * inner one whether the size is known. Known named types are tried before the raw identifier, so
   * a defined type never ends up as an unknown format.
   */
  def fieldType: Parser[(String, Option[Option[String]], FFDefaultVal) => FFSchemaRow] =
    format ^^ (f => (n: String, size: Option[Option[String]], v: FFDefaultVal) => FFSimpleSchemaRow(n, toArray(f, size), v)) |
      namedType ^^ { case (typeName, record) =>
        (n: String, size: Option[Option[String]], v: FFDefaultVal) =>
          record.rows match {
            case List(FFSimpleSchemaRow(_, f, _)) if record.recordType == "" =>
              FFSimpleSchemaRow(n, toArray(withTypeName(f, typeName), size), v)
            case rs =>
              // A multi-field named type becomes a struct, or a struct array with a suffix, named
              // after the field and tagged with the type name.
              val compound = size match {
                case Some(s) => FFStructArrayType(n, s, Some(typeName))
                case None    => FFStructType(n, Some(typeName))
              }
              FFCompoundSchemaRow(compound, rs)
          }
      } |
      acceptMatch("type name", { case IDENTIFIER(typeName) => typeName }) ^^ (typeName =>
        (n: String, size: Option[Option[String]], v: FFDefaultVal) =>
          FFSimpleSchemaRow(n, FFUnknownFormat(FFTypeName(typeName, None), size.map(_.getOrElse(""))), v)
      )

  def namedType: Parser[(String, FFSchemaRecord)] =
    // Looks the map up while parsing, so it sees only types defined earlier in the token stream.
    acceptMatch("defined type", { case IDENTIFIER(typeName) if types.contains(typeName) => typeName -> types(typeName) })

  private def withTypeName(format: FFDataFormat, typeName: String): FFDataFormat = format match {
    // Only number formats record the alias; other formats pass through untouched.
    case f: FFNumberFormat => f.copy(miscProperties = f.miscProperties + ("typename" -> typeName))
    case f                 => f
  }

  // A vector suffix: [5], [count_field], [int] or []; int and [] give no size
  def arraySize: Parser[Option[String]] =
    // "[int]" and "[]" both yield None.
    OBRACK() ~> opt(acceptMatch("vector size", {
      case INT_LITERAL(n)      => Some(n.toString)
      case IDENTIFIER(field)   => Some(field)
      case STRING_LITERAL(str) => Some(str)
      case INT()               => None
    })) <~ CBRACK() ^^ (_.flatten)

  private def toArray(format: FFDataFormat, size: Option[Option[String]]): FFDataFormat = (format, size) match {
    case (f, None)                    => f
    case (f: FFStringFormat, Some(s)) =>
      // A string's own properties carry over to the array; without any, numberDefaults is used.
      FFStringArrayFormat(f.name, f.precision, s, f.props.map(_.toMap[String, Any]).getOrElse(numberDefaults))
    case (f: FFNumberFormat, Some(s))    => FFNumberArrayFormat(f.name, f.precision, f.scale, s, f.miscProperties)
    case (f: FFBitVectorFormat, Some(s)) => FFBitVectorArrayFormat(f, s.map(_.toInt))
    // Any other format keeps only its Spark type name; a missing size becomes "".
    case (f, Some(s))                    => FFUnknownFormat(FFTypeName(f.getSparkType, None), Some(s.getOrElse("")))
  }

  def format: Parser[FFDataFormat] = rep(prefix) ~ baseFormat ^^ { case prefixes ~ f =>
    // With a repeated key, the later prefix wins, e.g. "big endian little endian" gives "little".
    val props = prefixes.toMap
    f match {
      case s: FFStringFormat if props.nonEmpty =>
        // Prefix values are stored as strings here, so "ebcdic string(5)" gets "ebcdic" -> "true".
        s.copy(props = Some(s.props.getOrElse(Map()) ++ props.map { case (k, v) => k -> v.toString }))
      case n: FFNumberFormat => n.copy(miscProperties = n.miscProperties ++ props)
      case d: FFDateFormat   => d.copy(miscProperties = d.miscProperties ++ props)
      // A bit vector takes prefixes only when one of them sets the endian property.
      case b: FFBitVectorFormat if props.contains("endian") => b.copy(miscProperties = b.miscProperties ++ props)
      case other             => other
    }
  }

  def charset: Parser[(String, Any)] = acceptMatch("charset", {
    case EBCDIC()    => "ebcdic"    -> true
    case ASCII()     => "ascii"     -> true
    case UTF8()      => "utf8"      -> true
    case UNICODE()   => "unicode"   -> true
    case ISO_LATIN() => "iso_latin" -> true
  })

  def prefix: Parser[(String, Any)] = charset | acceptMatch("type prefix", {
    case UNSIGNED()      => "unsigned"     -> true
    case SIGNED()        => "signed"       -> true
    case PACKED()        => "packed"       -> true
    case ZONED()         => "zoned"        -> true
    case SIGN_RESERVED() => "signReserved" -> true
    case BIGENDIAN()     => "endian"       -> "big"
    case LITTLE_ENDIAN() => "endian"       -> "little"
  })

  // Arguments inside a type's parentheses: delimiters (String), sizes (Int, Double), key=value and
  // bare flags (pairs), "int"/integer(n) length prefixes (None)
  def args: Parser[List[Any]] = opt(OPAREN() ~> repsep(arg, COMMA()) <~ CPAREN()) ^^ (_.getOrElse(Nil))

  /**
   * Examples: string(",") gives List(","), decimal(10, 2) gives List(10, 2), string(max_len=20)
   * gives List("max_len" -> 20), and string(int) gives List(None). key=value must be tried before
   * the bare literal and flag cases, or the name would be taken alone.
   */
  def arg: Parser[Any] =
    (argName <~ EQUALS()) ~ literalValue ^^ { case k ~ v => k -> v } |
      (INTEGER() ~ args | INT() | TYPE_SPECIFIER_LITERAL()) ^^^ None |
      literalValue |
      argName ^^ (_ -> true)

  def argName: Parser[String] = acceptMatch("property", {
    case MAX_LEN()       => "max_len"
    case SIGN_RESERVED() => "signReserved"
    case CHARSET()       => "charset"
    case CENTURY()       => "century"
    case EBCDIC()        => "ebcdic"
    case PACKED()        => "packed"
    case ZONED()         => "zoned"
    case IDENTIFIER(str) => str
  })

  def literalValue: Parser[Any] = acceptMatch("literal", {
    case STRING_LITERAL(str) => str
    // Narrowed to Int so that ints picks it up.
    case INT_LITERAL(num)    => num.intValue()
    case DOUBLE_LITERAL(dub) => dub
  })

  def stringLiteral: Parser[String] = acceptMatch("string literal", { case STRING_LITERAL(str) => str })

  def baseFormat: Parser[FFDataFormat] =
    STRING() ~> args ^^ { a =>
      // max_len is removed from the properties because it becomes the precision when no plain size
      // is given.
      val props = pairs(a).filterKeys(_ != "max_len").map { case (k, v) => k -> v.toString }
      FFStringFormat(
        FFTypeName("StringType", strings(a).headOption),
        ints(a).headOption.orElse(pairs(a).get("max_len").map(_.asInstanceOf[Int])),
        if (props.isEmpty) None else Some(props)
      )
    } |
      DECIMAL() ~> args ^^ { a =>
        val delimiter = strings(a).headOption
        val props     = numberDefaults ++ pairs(a).filterKeys(_ != "max_len")
        val maxLen    = pairs(a).get("max_len").map(_.asInstanceOf[Int])
        (a.collectFirst { case d: Double => d }, delimiter, ints(a)) match {
          // decimal(6.2): six characters with the point, two of them after it
          case (Some(d), _, _) =>
            // decimal(6.2) becomes "6.2", giving precision 5 and scale 2.
            val Array(total, fraction) = d.toString.split("\\.")
            FFNumberFormat(FFTypeName("DecimalType", delimiter), Some(total.toInt - 1), Some(fraction.toInt), props + ("decimal_point" -> "Period"))
          // A delimited decimal such as decimal(",", 2) takes its precision from max_len and its
          // scale from the first integer.
          case (None, Some(_), scale) => FFNumberFormat(FFTypeName("DecimalType", delimiter), maxLen, scale.headOption, props)
          // decimal(10, 2) gives precision 10, scale 2; decimal(8) gives precision 8 and no scale.
          case (None, None, sizes)    => FFNumberFormat(FFTypeName("DecimalType", None), sizes.headOption.orElse(maxLen), sizes.lift(1), props)
        }
      } |
      (INTEGER() | INT()) ~> args ^^ (a =>
        FFNumberFormat(FFTypeName("IntegerType", strings(a).headOption), ints(a).headOption, None, numberDefaults ++ pairs(a))
      ) |
      (LONG() | BIGINT()) ~> args ^^ (a => FFNumberFormat(FFTypeName("LongType", None), Some(8), None, numberDefaults ++ pairs(a))) |
      REAL() ~> args ^^ { a =>
        val size = ints(a).headOption
        // real(4) is a float; real(8) or real with no size is a double. Named arguments are
        // dropped.
        FFNumberFormat(FFTypeName(if (size.contains(4)) "FloatType" else "DoubleType", strings(a).headOption), size, None, numberDefaults)
      } |
      DOUBLE() ^^^ FFNumberFormat(FFTypeName("DoubleType", None), Some(8), None, numberDefaults) |
      FLOAT() ^^^ FFNumberFormat(FFTypeName("FloatType", None), Some(4), None, numberDefaults) |
      (DATE() ~> args) ~ args ^^ { case a ~ d =>
        // The first argument list gives the date pattern, converted for Spark, and properties; a
        // second list gives the delimiter, as in date("YYYYMMDD")(",").
        FFDateFormat(FFTypeName("DateType", strings(d).headOption), strings(a).headOption.map(sparkFormat), pairs(a))
      } |
      (DATETIME() ~> args) ~ args ^^ { case a ~ d =>
        FFDateTimeFormat(FFTypeName("DateTimeType", strings(d).headOption), strings(a).headOption.map(sparkFormat), pairs(a))
      } |
      TIMESTAMP() ~ args ^^^ FFStringFormat(FFTypeName("TimestampType", None), None) |
      VOID() ~> args ^^ (a => FFVoidFormat(FFTypeName("VoidType", None), ints(a).headOption)) |
      BITVECTOR() ^^^ FFBitVectorFormat(FFTypeName("BitVectorType", None))

  private def sparkFormat(format: String): String = AbInitioToSparkFunctionMapping.getSparkDateTimeFormat(format)
  private def strings(a: List[Any]): List[String] = a.collect { case s: String => s }
  private def ints(a: List[Any]): List[Int]       = a.collect { case i: Int => i }
  /**
   * When a key repeats, the later value wins.
   */
  private def pairs(a: List[Any]): Map[String, Any] = a.collect { case (k: String, v) => k -> v }.toMap

  def defaultValue: Parser[FFDefaultVal] =
    // Accepts NULL and NULL("x"); the inner literal is optional.
    NULL() ~> opt(OPAREN() ~> literalValue <~ CPAREN()) ^^ (FFNullDefaultVal(_)) |
      acceptMatch("default value", {
        case STRING_LITERAL(str) => FFStringDefaultVal(str)
        case INT_LITERAL(num)    => FFIntDefaultVal(num)
        case DOUBLE_LITERAL(dub) => FFDoubleDefaultVal(dub)
        case IDENTIFIER("true")  => FFBooleanDefaultVal(true)
        case IDENTIFIER("false") => FFBooleanDefaultVal(false)
      }) <~ guard(SEMICOLON())

  def fieldName: Parser[String] = name ~ opt(OPAREN() ~ CPAREN()) ^^ {
    // The parentheses stay in the name, and fieldRows uses them to spot function columns.
    case n ~ Some(_) => n + "()"
    case n ~ None    => n
  }

  // Field names that the lexer turns into keyword tokens are taken back as names
  def name: Parser[String] = acceptMatch("name", {
    case IDENTIFIER(str) => str
    case TYPE()          => "type"
    case DATE()          => "date"
    case METADATA()      => "metadata"
    case CENTURY()       => "century"
    case CHARSET()       => "charset"
  })

  /**
   * Rebuilds source text for condition and expression; string literals are quoted again. Any other
   * token becomes its class name in lower case.
   */
  private def tokenText(token: SchemaToken): String = token match {
    case IDENTIFIER(str)     => str
    case STRING_LITERAL(str) => "\"" + str + "\""
    case INT_LITERAL(num)    => num.toString
    case DOUBLE_LITERAL(dub) => dub.toString
    case LOGICAL_OP(op)      => op
    case EQUALS()            => "="
    case NOT_OP1()           => "!"
    case GREATER_THAN()      => ">"
    case PLUS()              => "+"
    case DOT()               => "."
    case COMMA()             => ","
    case NULL()              => "NULL"
    case OBRACK()            => "["
    case OPAREN()            => "("
    case CPAREN()            => ")"
    case CBRACK()            => "]"
    case other               => other.getClass.getSimpleName.toLowerCase
  }
}
