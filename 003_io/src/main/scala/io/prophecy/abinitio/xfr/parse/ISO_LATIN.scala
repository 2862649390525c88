/*
 * Field-less CustomToken; case-class equality makes all ISO_LATIN() values interchangeable.
 */
package io.prophecy.abinitio.xfr.parse

case class ISO_LATIN() extends CustomToken
