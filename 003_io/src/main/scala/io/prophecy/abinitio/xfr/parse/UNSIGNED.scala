/*
 * An empty CustomToken case class; UNSIGNED() instances are equal and hash alike.
 */
package io.prophecy.abinitio.xfr.parse

case class UNSIGNED() extends CustomToken
