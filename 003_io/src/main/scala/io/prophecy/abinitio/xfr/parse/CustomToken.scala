/*
 * Token types, each Positional so it can carry a source position.
 */
package io.prophecy.abinitio.xfr.parse

import scala.util.parsing.input.Positional

trait CustomToken extends Positional
case class WHILE() extends CustomToken
trait LITERAL                         extends CustomToken
