/*
 * Joins the package and exclusion lists into comma-separated strings and passes them, with the
 * repository settings, to DependencyUtils.resolveMavenDependencies.
 */
package org.apache.spark.util

object SimpleDependencyUtils {
  def resolve(packages: List[String], exclusions: List[String], repositories: String, ivyRepoPath: String, ivySettingsPath: Option[String]) = {
    // Exclusions go before packages in this call, and an empty list becomes an empty string.
    DependencyUtils.resolveMavenDependencies(
      true,
      exclusions.mkString(","),
      packages.mkString(","),
      repositories,
      ivyRepoPath,
      ivySettingsPath
    )
  }
}
