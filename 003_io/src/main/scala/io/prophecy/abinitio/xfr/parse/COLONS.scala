/*
 * Provides COLONS, an empty-parameter CustomToken distinct in type from COLON.
 */
package io.prophecy.abinitio.xfr.parse

case class COLONS()         extends CustomToken
