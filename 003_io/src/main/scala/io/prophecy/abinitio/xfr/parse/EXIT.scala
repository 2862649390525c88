/*
 * EXIT extends CustomToken without fields; pattern matches need only its type.
 */
package io.prophecy.abinitio.xfr.parse

case class EXIT()           extends CustomToken
