/*
 * Builds a typed configuration object from command-line arguments or a classpath resource. CLIConf
 * parses the flags. fromCLI copies each -C key=value pair into JVM system properties, then layers
 * sources in this order: system properties, the -O JSON, the chosen file or resource, and the
 * default file. The merged source goes to the subclass's load, and a parse error becomes an
 * exception.
 */
package io.prophecy.libs

import com.typesafe.config.ConfigFactory
import org.rogach.scallop.{ScallopConf, ScallopOption, pathConverter, stringConverter, stringPropsConverter}
import pureconfig.{ConfigObjectSource, ConfigReader, ConfigSource}
import java.nio.file.Path

class CLIConf(arguments: Seq[String]) extends ScallopConf(arguments) {
  val defaultConfFile: ScallopOption[Path] =
    opt[Path](name = "defaultConfFile", short = 'd')
  val confFile: ScallopOption[Path] =
    opt[Path](name = "confFile", short = 'f')
  val configurations: Map[String, String] =
    props[String]('C')
  val configInstance: ScallopOption[String] =
    opt[String](name = "confInstance", short = 'i')
  val overrideJson: ScallopOption[String] =
    opt[String](name = "O", descr = "Overridden values in Json format")

  // Both file checks are registered before verify(), which Scallop requires after all options and
  // validations are declared.
  validatePathIsFile(confFile)
  validatePathIsFile(defaultConfFile)

  verify()
}
case class Description(comment: String) extends scala.annotation.StaticAnnotation

case class LookupDataset(datasetId: String, columnName: String) extends scala.annotation.StaticAnnotation

abstract class ConfigurationFactory[C <: ConfigBase] {

  def fromCLI(args: Array[String]): C = {
    val cliConf: CLIConf = new CLIConf(args)

    // Setting configurations through cli into system properties, which take
    // precedence over overrideJson
    cliConf.configurations.map {
      // These properties stay set for the rest of the JVM process, so later fromResource calls
      // also see them.
      case (key, value) => System.setProperty(key, value)
    }

    // Without clearing Typesafe Config's caches, properties set just above might not appear in the
    // system-properties source.
    ConfigFactory.invalidateCaches()
    val systemConfig: ConfigObjectSource =
      ConfigSource.systemProperties.withFallback(ConfigSource.string(cliConf.overrideJson.getOrElse("{}")))
    val defaultConfig: ConfigObjectSource = cliConf.defaultConfFile.toOption
      .map { p: Path => ConfigSource.file(p) }
      .getOrElse(ConfigSource.string("{}"))
    // Example: a key in both confFile and defaultConfFile takes the confFile value, but a -C or -O
    // value for it wins over both; confFile also beats confInstance.
    val fileConfig: ConfigObjectSource = cliConf.confFile.toOption
      .map { confFile: Path =>
        systemConfig.withFallback(ConfigSource.file(confFile).withFallback(defaultConfig))
      }
      .orElse(cliConf.configInstance.toOption.map { instanceName: String =>
        // For instance -i prod reads config/prod.json from the classpath.
        systemConfig.withFallback(ConfigSource.resources(s"config/$instanceName.json").withFallback(defaultConfig))
      })
      .getOrElse(systemConfig.withFallback(defaultConfig))

    load(fileConfig) match {
      case Right(value) => value
      case Left(error)  => throw new Exception(s"Configuration parsing exception: $error")
    }
  }

  def fromResource(resourcePath: String): C = {
    val systemConfig: ConfigObjectSource = ConfigSource.systemProperties
    val fileConfig: ConfigObjectSource =
      systemConfig.withFallback(ConfigSource.url(getClass.getResource(resourcePath)))
    load(fileConfig) match {
      case Right(value) => value
      case Left(error)  => throw new Exception(s"Configuration parsing exception: $error")
    }
  }

  /**
   * Subclasses turn the merged source into C, returning Left on missing or mistyped fields.
   */
  protected def load(fileConfig: ConfigObjectSource): ConfigReader.Result[C]
}

trait ConfigBase

object ConfigBase {
  /** The config's fields as a JSON object, nested case classes, options and collections included. */
  def constructJson[T <: Product](c: T): play.api.libs.json.JsValue =
    org.apache.spark.sql.prophecy.util.JsonUtils.objectToPlayJsonViaJackson(c.asInstanceOf[AnyRef])
}
