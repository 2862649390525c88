/*
 * Defines RECORD as a CustomToken case class with no fields; RECORD() == RECORD() holds because no
 * field can differ.
 */
package io.prophecy.abinitio.xfr.parse

case class RECORD() extends CustomToken
