/*
 * Holds an optional maximum length, an optional delimiter and extra string settings.
 */
package io.prophecy.abinitio.xfr.parse

/**
 * Unlike DECIMAL_PROPS, this is not declared as a CustomToken.
 */
case class STRING_PROPS(maxLen: Option[Int], delimiter: Option[String], miscProperties: Map[String, String])
