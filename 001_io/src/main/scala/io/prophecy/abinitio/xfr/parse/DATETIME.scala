/*
 * Defines DATETIME as a CustomToken with no fields, so matching depends only on its type.
 */
package io.prophecy.abinitio.xfr.parse

case class DATETIME() extends CustomToken
