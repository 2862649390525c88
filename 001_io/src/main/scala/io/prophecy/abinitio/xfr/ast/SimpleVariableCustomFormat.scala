/*
 * A variable format with an array flag, optional untyped elements and dimension identifiers, which
 * default to empty.
 */
package io.prophecy.abinitio.xfr.ast

import io.prophecy.abinitio.xfr.parse.IDENTIFIER

case class SimpleVariableCustomFormat(format: String, isArray: Boolean, elements: Option[Any] = None, dimensionList: Seq[IDENTIFIER] = Nil) extends CustomAST
