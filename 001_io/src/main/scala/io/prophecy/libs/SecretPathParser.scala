/*
 * Splits a secret path into a mount name, the mount's depth, the part after the mount and a
 * rebuilt full path. A path containing "//" marks the mount boundary explicitly; any other path
 * uses the legacy form, where the first segment is the mount with depth one. Explicit paths with
 * an empty side throw.
 */
package io.prophecy.libs

import com.typesafe.scalalogging.LazyLogging

case class SecretPathInfo(
  mountName:       String,
  prefixPathDepth: Int,
  pathAfterMount:  String,
  fullPath:        String
)

object SecretPathParser extends LazyLogging {
  private val DELIMITER = "//"

  def parse(path: String): SecretPathInfo =
    if (path.contains(DELIMITER)) {
      parseExplicit(path)
    } else {
      parseLegacy(path)
    }

  private def parseExplicit(path: String): SecretPathInfo = {
    val parts = path.split(DELIMITER, 2)
    parts match {
      // For example, "a/b//c/d" gives mount "a/b", depth 2 (one slash plus one), rest "c/d" and
      // full path "a/b/c/d".
      case Array(mount, rest) if mount.nonEmpty && rest.nonEmpty =>
        logger.info(
          "Parsed path [{}] : mount={}, depth={}",
          path,
          mount,
          mount.count(_ == '/') + 1
        )
        SecretPathInfo(
          mountName       = mount,
          prefixPathDepth = mount.count(_ == '/') + 1,
          pathAfterMount  = rest,
          fullPath        = s"$mount/$rest"
        )
      case _ =>
        throw new RuntimeException(s"Invalid path format: $path")
    }
  }

  private def parseLegacy(path: String): SecretPathInfo = {
    logger.info("Using legacy format with depth=1: {}", path)
    val parts = path.split("/", 2)
    parts match {
      case Array(mount, rest) =>
        SecretPathInfo(
          mountName       = mount,
          prefixPathDepth = 1,
          pathAfterMount  = rest,
          fullPath        = path
        )
      // Reached when the path has no slash, so nothing follows the mount.
      case Array(mount) =>
        SecretPathInfo(
          mountName       = mount,
          prefixPathDepth = 1,
          pathAfterMount  = "",
          fullPath        = path
        )
    }
  }
}
