/*
 * Defines CONSTANT, a field-less CustomToken whose instances all compare equal.
 */
package io.prophecy.abinitio.xfr.parse

case class CONSTANT() extends CustomToken
