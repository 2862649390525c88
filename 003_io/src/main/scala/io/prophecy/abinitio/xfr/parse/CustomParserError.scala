/*
 * Compilation error raised by the parser, with its source location and message.
 */
package io.prophecy.abinitio.xfr.parse

case class CustomParserError(location: Location, msg: String) extends CustomCompilationError
