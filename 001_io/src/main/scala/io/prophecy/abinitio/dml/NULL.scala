/*
 * Token for uppercase NULL only; lowercase null lexes as an identifier.
 */
package io.prophecy.abinitio.dml

case class NULL() extends SchemaToken
