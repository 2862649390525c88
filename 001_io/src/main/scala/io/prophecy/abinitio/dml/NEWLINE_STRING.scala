/*
 * Token for a backslash followed by n in the source text, not for a real newline.
 */
package io.prophecy.abinitio.dml

case class NEWLINE_STRING() extends SchemaToken
