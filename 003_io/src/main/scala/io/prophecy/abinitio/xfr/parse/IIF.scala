/*
 * CustomToken subtype with no fields, so every IIF() instance is equal.
 */
package io.prophecy.abinitio.xfr.parse

case class IIF() extends CustomToken
