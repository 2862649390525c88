/*
 * Standalone helpers for Alteryx-style work: turning Alteryx expressions into Spark SQL or
 * evaluating them directly, re-encoding text between character sets, string search and span
 * counts, averages and medians over mixed Int/Double values, building nested maps, pulling values
 * out of XML, great-circle distance and URL encoding. The functions share no mutable state and
 * need no call order; ENCODE_MAP is a read-only table used only by encodeUrl. Most numeric and
 * conversion helpers catch any Throwable and return None, while the expression, XML and URL
 * helpers let exceptions reach the caller.
 */
package io.prophecy.alteryx

import io.prophecy.alteryx.language.{ExpressionEvaluator, SparkSqlPrinter, optimisations}
import io.prophecy.transpiler.ast.alteryx.source.language.AlteryxParser

import java.net.URLEncoder
import java.nio.charset.{Charset, StandardCharsets}
import java.text.Normalizer
import javax.xml.parsers.SAXParserFactory
import scala.util.{Failure, Success, Try}
import scala.xml.{Node, Text}

object ScalaFunctions {
  /**
   * Nothing here catches exceptions, so a failure in either step reaches the caller.
   */
  def convertAlteryxToSparkSql(expression: String): String = {
    // Parse and optimise the expression, then print it as Spark SQL
    val customExpression = optimisations.apply(expression)
    SparkSqlPrinter(customExpression)
  }

  /**
   * Encodes s in the named code page, then reads those bytes back as UTF-8; an unknown or
   * unsupported code page name throws, which becomes None.
   */
  def convertFromCodePage(s: String, codePage: String): Option[String] =
    try {
      Some(
        new String(s.getBytes(Charset.forName(codePage)), StandardCharsets.UTF_8)
      )
    } catch {
      case _: Throwable => None
    }

  /**
   * The reverse of convertFromCodePage: takes the UTF-8 bytes of s and decodes them as the named
   * code page.
   */
  def convertToCodePage(s: String, codePage: String): Option[String] =
    try {
      Some(
        new String(s.getBytes(StandardCharsets.UTF_8), Charset.forName(codePage))
      )
    } catch {
      case _: Throwable => None
    }

  def decomposeUnicodeForMatch(input: String): Option[String] =
    try {
      // NFD normalization splits combined characters like 'ö' into 'o' and '¨'
      val decomposed       = Normalizer.normalize(input, Normalizer.Form.NFD)
      // Lowercasing comes after mark removal, so "Ötzi" becomes "otzi".
      val withoutDiacritic = decomposed.replaceAll("\\p{InCombiningDiacriticalMarks}+", "").toLowerCase()

      // Convert back to US-ASCII
      Some(new String(withoutDiacritic.getBytes(StandardCharsets.US_ASCII), StandardCharsets.US_ASCII))
    } catch {
      case _: Throwable => None
    }

  /**
   * Returns the 0-based index of the instance-th occurrence of target, or -1 if it is missing,
   * either string is null, or instance is below 1.
   */
  def findNth(initialString: String, target: String, instance: Double): Int = {

    def findHelper(s: String, t: String, inst: Int, startPos: Int): Int =
      if (inst == 0) startPos - t.length
      else {
        val pos = s.indexOf(t, startPos)
        if (pos == -1) pos
        else if (inst == 1) pos
        else findHelper(s, t, inst - 1, pos + t.length)
      }

    if (
      initialString == null ||
      target == null ||
      instance < 1
    ) return -1
    // The < 1 check runs before rounding, so 0.7 gives -1, while 2.5 rounds to 3.
    val roundedInstance = math.round(instance).toInt

    findHelper(initialString, target, roundedInstance, 0)
  }

  /**
   * Counts leading characters of source that are absent from exclude: ("hello", "l") gives 2.
   */
  def strcspn(source: String, exclude: String): Int = {
    val excludedSet = exclude.toSet
    source.takeWhile(!excludedSet.contains(_)).length
  }

  /**
   * Counts leading characters of source that are present in exclude: ("aab", "a") gives 2.
   */
  def strspn(source: String, exclude: String): Int = {
    val excludedSet = exclude.toSet
    source.takeWhile(char => excludedSet.contains(char)).length
  }

  /** The length characters from the 1-based start; a range past either end is cut to the text. */
  def stringSubstring(text: String, start: Int, length: Int): String =
    // slice clamps a negative start, so ("hello", 0, 3) gives slice(-1, 2) = "he", while ("hello",
    // 2, 3) gives "ell".
    if (text == null) null else text.slice(start - 1, start - 1 + length)

  /**
   * isDigit accepts any Unicode digit; signs, decimal points and the empty string all give false.
   */
  def stringIsNumeric(text: String): Boolean = text != null && text.nonEmpty && text.forall(_.isDigit)

  def medianOfArray(values: Seq[AnyVal]): Option[Double] = {

    def median(v: Seq[AnyVal]): Double =
      // An empty input yields Some(0.0), not None.
      if (v.isEmpty) 0
      else {
        // An element that is neither Int nor Double raises a MatchError, which the outer catch
        // turns into None.
        val sortedValues = v.map {
          case i: Int    => i.toDouble
          case d: Double => d
        }.sorted

        val n   = sortedValues.length
        val mid = n / 2

        // [4, 1, 3, 2] sorts to [1, 2, 3, 4] and gives (2 + 3) / 2 = 2.5, while [3, 1, 2] gives
        // the middle value 2.0.
        if (n % 2 == 0) (sortedValues(mid - 1) + sortedValues(mid)) / 2.0
        else sortedValues(mid)
      }

    try {
      Some(median(values))
    } catch {
      case _: Throwable => None
    }
  }

  @scala.annotation.tailrec
  def mergeIntoJsonMap(map: scala.collection.mutable.Map[String, Any], keys: Array[String], value: Any): Unit = {
    if (keys.isEmpty) return

    val key = keys.head
    if (keys.length == 1) {
      // An all-digit final key is an index into a buffer stored under "array": keys ["a", "2"]
      // leave map("a")("array") = [null, null, value].
      if (key.forall(_.isDigit)) {
        val index       = key.toInt
        val arrayBuffer = map.getOrElseUpdate("array", scala.collection.mutable.ArrayBuffer.empty[Any]).asInstanceOf[scala.collection.mutable.ArrayBuffer[Any]]
        while (arrayBuffer.size <= index) {
          arrayBuffer += null // Fill with nulls until the desired index
        }
        arrayBuffer(index) = value
      } else {
        map(key) = value
      }
    } else {
      val nextMap = map.getOrElseUpdate(key, scala.collection.mutable.Map[String, Any]()).asInstanceOf[scala.collection.mutable.Map[String, Any]]
      mergeIntoJsonMap(nextMap, keys.tail, value)
    }
  }

  def isInt(s: String): Boolean =
    Try(s.toInt) match {
      case Failure(_) => false
      // toInt accepts signs, so "-5" parses but fails the digit check and gives false.
      case Success(_) => s.forall(_.isDigit)
    }

  def avgIncludingNull(values: Seq[Any]): Option[Double] = {

    def averageWithNullsAs0(numbers: Seq[Any]): Double =
      if (numbers == null || numbers.isEmpty) 0.0
      else {
        val sum = numbers.map {
          case i: Int    => i.toDouble
          case d: Double => d
          // Any value other than Int or Double, including a Long, counts as 0 and stays in the
          // divisor: [2, null, 4] gives 6 / 3 = 2.0.
          case _         => 0.0 // Replace nulls with 0
        }.sum
        sum / numbers.length
      }

    try {
      Some(averageWithNullsAs0(values))
    } catch {
      case _: Throwable => None
    }
  }

  def avgExcludingNull(values: Seq[Any]): Option[Double] = {

    def averageExcludingNulls(numbers: Seq[Any]): Double =
      if (numbers == null || numbers.isEmpty) 0.0
      else {
        // Values other than Int or Double are dropped from both sum and count: [2, null, 4] gives
        // 3.0.
        val nonNullValues = numbers.collect {
          case i: Int    => i.toDouble
          case d: Double => d
        }
        if (nonNullValues.isEmpty) 0.0 // If all are null, return 0
        else nonNullValues.sum / nonNullValues.length
      }

    try {
      Some(averageExcludingNulls(values))
    } catch {
      case _: Throwable => None
    }
  }

  /**
   * For each element named label at any depth, returns first one attribute value per name (null
   * when absent), then two strings per name, so each list has three entries per name.
   */
  def findXMLChildren(xmlString: String, label: String, childOrAttributeList: List[String]): Seq[List[String]] = {
    // Parser that does not resolve external entities or DTDs
    val parserFactory = SAXParserFactory.newInstance()
    parserFactory.setFeature("http://xml.org/sax/features/external-general-entities", false)
    parserFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false)
    parserFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false)
    val xml          = scala.xml.XML.withSAXParser(parserFactory.newSAXParser()).loadString(xmlString)
    val allNodesNeeded = (xml \\ label)

    def directText(s: Node) =
      // Joins only the element's own trimmed text nodes: "<a> x <b/> y </a>" gives "xy".
      s.child.collect { case Text(t) => t.trim }.mkString("")
    def getAttribute(n: Node, key: String): String = {
      val values = n.attribute(key)
      if (values.nonEmpty) values.head.text.trim else null
    }

    allNodesNeeded.map { childNode =>
      childOrAttributeList.map { attName => getAttribute(childNode, attName) } ++
        childOrAttributeList.flatMap { cName =>
          if (cName == label)
            // When the name equals label, the pair is the whole input XML string and the element's
            // own text.
            List(xmlString, directText(childNode))
          else
            List(
              (childNode \ cName).toString(), // The full output including the children in xml string format
              (childNode \ cName).map(n => directText(n)).headOption.getOrElse("") // Just the direct text in case it's a leaf node
            )
        }
    }
  }

  def haversine(lat1: Double, lon1: Double, lat2: Double, lon2: Double): Option[Double] = {
    def haversineUtil(lat1: Double, lon1: Double, lat2: Double, lon2: Double): Double = {
      // Since R is in kilometres, the result is a distance in kilometres: (0, 0) to (0, 1) gives
      // about 111.19.
      val R = 6371.0 // Radius of the Earth in kilometers
      val dLat = math.toRadians(lat2 - lat1)
      val dLon = math.toRadians(lon2 - lon1)
      val a = math.sin(dLat / 2) * math.sin(dLat / 2) +
              math.cos(math.toRadians(lat1)) * math.cos(math.toRadians(lat2)) *
                math.sin(dLon / 2) * math.sin(dLon / 2)
      val c = 2 * math.atan2(math.sqrt(a), math.sqrt(1 - a))
      R * c
    }

    try {
      Some(haversineUtil(lat1, lon1, lat2, lon2))
    } catch {
      case _: Throwable => None
    }
  }

  def encodeUrl(url: String): String = {
    // Each code point is looked up in ENCODE_MAP only if it fits in a single char; everything else
    // goes through URLEncoder as UTF-8, so "a b" gives "a%20b" and 'é' gives "%C3%A9".
    url.codePoints().toArray.map { cp =>
      (if (Character.isBmpCodePoint(cp)) ENCODE_MAP.get(cp.toChar) else None)
        .getOrElse(URLEncoder.encode(new String(Character.toChars(cp)), StandardCharsets.UTF_8.toString))
    }
      .mkString
  }

  /**
   * Characters mapped to themselves, such as '/', ':', '?' and '&', pass through unescaped, which
   * keeps URL structure intact.
   */
  val ENCODE_MAP: Map[Char, String] =
    Map(
      ' ' -> "%20",
      '!' -> "%21",
      '"' -> "%22",
      '#' -> "#",
      '$' -> "%24",
      '%' -> "%25",
      '&' -> "&",
      '\'' -> "%27",
      '(' -> "%28",
      ')' -> "%29",
      '*' -> "%2A",
      '+' -> "%2B",
      ',' -> "%2C",
      '/' -> "/",
      ':' -> ":",
      ';' -> "%3B",
      '<' -> "%3C",
      '=' -> "=",
      '>' -> "%3E",
      '?' -> "?",
      '@' -> "@",
      '[' -> "%5B",
      '\\' -> "%5C",
      ']' -> "%5D",
      '^' -> "%5E",
      '_' -> "%5F",
      '`' -> "%60",
      '{' -> "%7B",
      '|' -> "%7C",
      '}' -> "%7D",
      '~' -> "%7E"
    )

  def evaluateAlteryxExpression(alteryxExpression: String):String = {
    val parsedExpression = AlteryxParser.parseExpression(alteryxExpression)
    ExpressionEvaluator.getExpressionResult(parsedExpression)
  }

  def evaluateAlteryxBooleanExpression(alteryxExpression: String):Boolean = {
    val parsedExpression = AlteryxParser.parseExpression(alteryxExpression)
    ExpressionEvaluator.getBooleanExpressionResult(parsedExpression)
  }

}
