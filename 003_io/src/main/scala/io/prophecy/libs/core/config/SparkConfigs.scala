/*
 * Wraps a list of config entries as the Spark config group.
 */
package io.prophecy.libs.core.config

case class SparkConfigs(configs: List[ConfigEntry]) extends ConfigEntries
