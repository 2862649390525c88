/*
 * Defines CBRACE, a payload-free PsetToken whose instances all compare equal.
 */
package io.prophecy.abinitio.mp.pset

case class CBRACE() extends PsetToken
