/*
 * Declares an empty package object for the lineage parsers package.
 */
package io.prophecy.libs.lineage

package object parsers {}
