/*
 * A fieldless CustomToken; ELSE() carries no data beyond its own type.
 */
package io.prophecy.abinitio.xfr.parse

case class ELSE() extends CustomToken
