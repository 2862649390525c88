/*
 * Token for bit_vector_t; it is typed as a LITERAL rather than a plain SchemaToken.
 */
package io.prophecy.abinitio.dml

case class BITVECTOR() extends LITERAL
