/*
 * Compiles DML schema text into an FFAST by lexing and then parsing. It stops at the first Left
 * error from either stage. parseDML can wrap a single field in a record/end header, unescapes XML
 * entities, and turns a compile failure into an exception that carries the schema and the error.
 * The mutable debug flag is shared by all callers and turns on logging of the input and the
 * result.
 */
package io.prophecy.abinitio.dml

import io.prophecy.libs.FFAST
import org.apache.commons.lang.StringEscapeUtils
import org.slf4j.LoggerFactory

object pSchemaCompiler {

  private val LOGGER = LoggerFactory.getLogger(pSchemaCompiler.getClass)

  var debug: Boolean = false

  def apply(
    code:                String,
    merge:               Boolean = true,
    keepConditions:      Boolean = false,
    keepIncludes:        Boolean = false,
    keepFunctionColumns: Boolean = false
  ): Either[pSchemaCompilationError, FFAST] = {

    if (debug) {
      LOGGER.info(s"Parsing Schema: ${code}")
    }

    // The for over .right projections short-circuits, so a lexer Left skips the parser and is
    // returned unchanged.
    val x = for {
      tokens <- pSchemaLexer(code).right
      ast <- pSchemaParser(tokens, merge, keepConditions, keepIncludes, keepFunctionColumns).right
    } yield {
      ast
    }
    if (debug)
      LOGGER.debug(s"Parsed Schema: ${x}")

    x

  }

  def parseDML(
    field:       String,
    addHeader:   Boolean = true,
    merge:       Boolean = true,
    keepInclude: Boolean = false
  ): FFAST = {

    // For example, the field "string(4) a" becomes "record\nstring(4) a;\nend;".
    val dml    = if (addHeader) s"record\n${field};\nend;" else field
    // Non-breaking spaces become plain spaces before unescaping, so an encoded &#160; still comes
    // out as a non-breaking space.
    val newDML = StringEscapeUtils.unescapeXml(dml.replace("\u00A0", " "))

    pSchemaCompiler.apply(newDML, merge = merge, keepIncludes = keepInclude) match {
      case Right(schemaRecord) => schemaRecord
      case Left(errorDetails) =>
        // The message shows dml as it was before the space replacement and unescaping.
        throw new Exception(s"Error parsing \nERR::SCHEMA: $dml\nERR::ERROR: $errorDetails")
    }
  }

}
