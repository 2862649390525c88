/*
 * Parses entity identifiers into a numeric project id and an entity path, from a short
 * "digits/path" form or two repository-style forms. Other helpers use these parsers to rewrite,
 * normalise and compare identifiers, each trying the forms in a fixed order and falling back to
 * the raw input or None.
 */
package io.prophecy.libs

import scala.util.matching.Regex

package object metadata {
  val URIPattern: Regex = """([0-9]+)/([-_.A-Za-z0-9 /]+)""".r
  def parseURI(uri: String): Option[(Long, String)] = {
    uri match {
      // The whole string must match, so "12/jobs/a" gives Some((12, "jobs/a")). A digit run beyond
      // Long range makes toLong throw.
      case URIPattern(projectUID, entityPath) => Some((projectUID.toLong, entityPath))
      case _                                  => None
    }
  }

  val RepositoryPathPattern: Regex =
    """(http[s]?:\/\/[a-z0-9A-Z.\-:]+\/[a-z-.A-Z_0-9]+\/[a-z.A-Z_0-9-]+[.git]?)\/?([a-zA-Z0-9._\/]+)@([a-z-.A-Z_0-9]+\/[a-z-.A-Z_0-9]+)\/([0-9]+)\/(.*)""".r
  val HTTPSURIAllRepoPatterns: Regex =
    """gitUri=(.*)&subPath=(.*)&tag=(.*)&projectSubscriptionProjectId=(.*)&path=(.*)""".r

  def parseLocalOrExternalPath(uri: String): Option[(Long, String)] = {
    uri match {
      // Only the fourth and fifth groups are used. In the query-string form the fourth group
      // matches any text, so a non-numeric projectSubscriptionProjectId makes toLong throw.
      case RepositoryPathPattern(_, _, _, projectUID, entityPath)  => Some((projectUID.toLong, entityPath))
      case HTTPSURIAllRepoPatterns(_, _, _, projectUID, entityPath) => Some((projectUID.toLong, entityPath))
      // If neither repository form matches, the short form is tried last.
      case _                                                       => parseURI(uri)
    }
  }

  def parseRepositoryPath(uri: String): Option[(Long, String)] = {
    uri match {
      case RepositoryPathPattern(_, _, _, projectUID, entityPath)  => Some((projectUID.toLong, entityPath))
      case HTTPSURIAllRepoPatterns(_, _, _, projectUID, entityPath) => Some((projectUID.toLong, entityPath))
      case _                                                       => None
    }
  }

  def addProjectIdtoEntityId(entityId: String, projectId: String): String = {
    parseURI(entityId) match {
      case Some((_, path)) => s"$projectId/$path"
      case None            => s"$projectId/$entityId"
    }
  }

  def addProjectIdToProphecyUri(uri: String, projectId: Option[String] = None): String = {
    (parseURI(uri), projectId) match {
      // A given project id replaces the parsed one, so "12/a" with Some("7") gives "7/a".
      case (Some((_, entityPath)), Some(projectId)) => s"$projectId/$entityPath"
      case _ =>
        parseRepositoryPath(uri) match {
          case Some((projectUID, entityPath)) => s"$projectUID/$entityPath"
          case _ =>
            projectId match {
              case Some(id) =>
                // An unparseable uri is only prefixed, so "x" with Some("7") gives "7/x".
                s"$id/$uri"
              case _ => uri
            }
        }
    }
  }

  def findProjectId(uri: String): Option[Long] = {
    parseURI(uri) match {
      case Some((projectUID, _)) => Some(projectUID)
      case None =>
        parseRepositoryPath(uri) match {
          case Some((projectUID, _)) => Some(projectUID)
          case _                     => None
        }
    }
  }

  def getEntityUri(uri: String): String = {
    parseURI(uri) match {
      case Some((_, entityPath)) =>
        // For the short form the project id is dropped. Repository forms keep it as a
        // "projectUID/path" prefix.
        entityPath
      case None =>
        parseRepositoryPath(uri) match {
          case Some((projectUID, entityPath)) => s"$projectUID/$entityPath"
          case _                              => uri
        }
    }
  }
  def checkIfEntitiesAreSame(id1: String, id2: String): Boolean = {
    val (uri, parsedUri) = (getEntityUri(id1), getEntityUri(id2))

    // Two ids match if their normalised forms are equal, or if either normalised form equals the
    // other raw id.
    uri == parsedUri || uri == id2 || parsedUri == id1
  }
}
