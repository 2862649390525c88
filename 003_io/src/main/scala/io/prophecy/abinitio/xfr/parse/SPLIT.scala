/*
 * Defines SPLIT as a parameterless CustomToken case class, matched as SPLIT().
 */
package io.prophecy.abinitio.xfr.parse

case class SPLIT() extends CustomToken
