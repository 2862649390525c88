/*
 * Token for the literal little endian, which must be written with exactly one space.
 */
package io.prophecy.abinitio.dml

case class LITTLE_ENDIAN() extends SchemaToken
