/*
 * A fieldless CustomToken marker; every COMMA() equals every other and hashes alike.
 */
package io.prophecy.abinitio.xfr.parse

case class COMMA() extends CustomToken
