/*
 * Declares BSLASH, a field-less CustomToken whose instances all compare equal as case classes.
 */
package io.prophecy.abinitio.xfr.parse

case class BSLASH() extends CustomToken
