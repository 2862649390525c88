/*
 * Declares an alias naming a string-to-string map as recursive directory content.
 */
package io.prophecy.libs

package object core {
  type RecursiveDirectoryContent = Map[String, String]
}
