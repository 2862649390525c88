/*
 * Declares another FieldsAccess variant holding one name; being a distinct case class, it never
 * equals an AttributeAccess with the same name.
 */
package io.prophecy.abinitio

case class SimpleFieldAccess(name: String) extends FieldsAccess
