/*
 * METADATA is a CustomToken holding nothing; equality and hash come from the case class.
 */
package io.prophecy.abinitio.xfr.parse

case class METADATA()       extends CustomToken
