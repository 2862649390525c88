/*
 * Token emitted for either spelling, sign_reserved or signReserved.
 */
package io.prophecy.abinitio.dml

case class SIGN_RESERVED() extends SchemaToken
