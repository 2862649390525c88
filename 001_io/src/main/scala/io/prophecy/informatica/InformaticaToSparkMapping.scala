/*
 * Rewrites a date/time format string into a Spark datetime pattern by uppercasing it and applying
 * a fixed chain of regex replacements.
 */
package io.prophecy.informatica

object InformaticaToSparkMapping {

  // Replacements are applied in order, so longer tokens come before their shorter prefixes
  def getSparkDateTimeFormat(format: String): String =
    // HH24 is parked as lowercase hh24 so the HH step skips it, then becomes HH last. For example,
    // mm/dd/yyyy hh24:mi:ss becomes MM/dd/yyyy HH:mm:ss.
    format
      .toUpperCase()
      .replaceAll("DDD", "EEE")
      .replaceAll("DD", "dd")
      .replaceAll("JJJ", "DDD")
      .replaceAll("MI", "mm")
      .replaceAll("PM", "a")
      .replaceAll("YYYY", "yyyy")
      .replaceAll("YYY", "yyyy")
      .replaceAll("YY", "yy")
      .replaceAll("CC", "yy")
      .replaceAll("HH1224", "hh24")
      .replaceAll("HH12", "hh")
      .replaceAll("HH24", "hh24")
      .replaceAll("HH", "hh")
      .replaceAll("SS", "ss")
      .replaceAll("AM", "a")
      .replaceAll("NNN", "SSS")
      .replaceAll("T", "'T'")
      .replaceAll("hh24", "HH")
      .replaceAll("\\+ZO:NE", "z")

}
