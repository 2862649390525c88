/*
 * COLON is a CustomToken with no fields, identified solely by its type.
 */
package io.prophecy.abinitio.xfr.parse

/**
 * Two COLON() values are equal because a case class compares its parameters, and there are none.
 */
case class COLON()          extends CustomToken
