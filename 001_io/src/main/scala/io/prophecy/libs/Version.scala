/*
 * Reads the library version, Spark version and Spark variant from the bundled config once, when
 * the object is first used; a missing key throws then. compact gives "X(spark Y)".
 */
package io.prophecy.libs

import com.typesafe.config.{Config, ConfigFactory}

import java.security.CodeSource

object Version {

  private val conf: Config = ConfigFactory.load("prophecy-libs.conf")

  val current: String = conf.getString("io.prophecy.libs.version")
  val sparkVersion: String = conf.getString("io.prophecy.libs.sparkVersion")
  val sparkVariant: String = conf.getString("io.prophecy.libs.sparkVariant")

  val codeSource: CodeSource = getClass.getProtectionDomain.getCodeSource

  def compact: String = {
    s"$current(spark $sparkVersion)"
  }

}
