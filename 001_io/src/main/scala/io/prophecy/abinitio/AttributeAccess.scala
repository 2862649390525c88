/*
 * Declares a FieldsAccess variant that carries a single name string, compared by value.
 */
package io.prophecy.abinitio

case class AttributeAccess(name: String) extends FieldsAccess
