/*
 * Merges partial functions into one that applies the first one, in iteration order, that is
 * defined for the input.
 */
package io.prophecy.libs.lineage

class OrPartialFunction[-A, +B](functions: Iterable[PartialFunction[A, B]]) extends PartialFunction[A, B] {
  override def isDefinedAt(x: A): Boolean = functions.exists(_.isDefinedAt(x))

  override def apply(x: A): B = functions.find(_.isDefinedAt(x)) match {
    case Some(f) => f(x)
    // Reached when no function is defined for x, including when the collection is empty.
    case _       => throw new IllegalArgumentException("Partial function is not implemented")
  }
}
