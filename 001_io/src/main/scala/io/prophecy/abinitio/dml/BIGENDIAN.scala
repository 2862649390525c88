/*
 * Token for the two-word literal big endian, which must be written with exactly one space.
 */
package io.prophecy.abinitio.dml

case class BIGENDIAN() extends SchemaToken
