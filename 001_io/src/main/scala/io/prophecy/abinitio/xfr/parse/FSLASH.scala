/*
 * Declares FSLASH, a CustomToken without parameters; any two FSLASH() values are equal and hash
 * alike.
 */
package io.prophecy.abinitio.xfr.parse

case class FSLASH() extends CustomToken
