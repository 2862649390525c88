/*
 * A common interface for config groups, each exposing its entries as one list.
 */
package io.prophecy.libs.core.config

trait ConfigEntries {
  def configs: List[ConfigEntry]
}
