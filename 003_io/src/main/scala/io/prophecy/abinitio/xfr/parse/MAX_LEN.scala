/*
 * Declares MAX_LEN, a CustomToken case class whose instances carry no data.
 */
package io.prophecy.abinitio.xfr.parse

case class MAX_LEN() extends CustomToken
