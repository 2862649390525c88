/*
 * A configuration setting: a name paired with a string value.
 */
package io.prophecy.libs.core.config

case class ConfigEntry(name: String, value: String)
