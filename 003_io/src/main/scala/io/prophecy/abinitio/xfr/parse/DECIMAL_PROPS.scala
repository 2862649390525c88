/*
 * Holds a required precision with optional scale and delimiter as a CustomToken.
 */
package io.prophecy.abinitio.xfr.parse

/**
 * miscProperties keeps any other settings as string key-value pairs.
 */
case class DECIMAL_PROPS(precision: Int, scale: Option[Int], delimiter: Option[String], miscProperties: Map[String, String]) extends CustomToken
