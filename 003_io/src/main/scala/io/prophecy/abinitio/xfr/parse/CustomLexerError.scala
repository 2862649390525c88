/*
 * Compilation error raised by the lexer, with its source location and message.
 */
package io.prophecy.abinitio.xfr.parse

case class CustomLexerError(location: Location, msg: String) extends CustomCompilationError
