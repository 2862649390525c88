/*
 * Token for the keyword begin; it has no fields, so every instance equals every other.
 */
package io.prophecy.abinitio.dml

case class BEGIN() extends SchemaToken
