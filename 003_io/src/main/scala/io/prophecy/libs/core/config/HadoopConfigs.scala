/*
 * Wraps a list of config entries as the Hadoop config group.
 */
package io.prophecy.libs.core.config

case class HadoopConfigs(configs: List[ConfigEntry]) extends ConfigEntries
