/*
 * Declares INTEGER, a parameterless CustomToken case class whose every instance equals every
 * other.
 */
package io.prophecy.abinitio.xfr.parse

case class INTEGER() extends CustomToken
