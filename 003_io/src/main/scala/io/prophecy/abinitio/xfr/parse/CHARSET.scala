/*
 * Declares CHARSET as a CustomToken carrying no data; all instances compare equal.
 */
package io.prophecy.abinitio.xfr.parse

case class CHARSET()        extends CustomToken
