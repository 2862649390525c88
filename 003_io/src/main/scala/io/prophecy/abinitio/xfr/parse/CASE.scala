/*
 * Declares a field-less CustomToken, so every CASE() equals every other.
 */
package io.prophecy.abinitio.xfr.parse

case class CASE() extends CustomToken
