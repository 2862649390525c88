/*
 * Stateless helpers for expression-style string, number and date functions: locating and counting
 * substrings, splitting delimited fields, character conversion, binary/octal/hex and byte
 * encodings, and date arithmetic among text dates, day or month counts from 1970-01-01, and Julian
 * day numbers. The object has no fields, so members share no state and need no call order. Search
 * helpers report "not found" as 0. Parsers signal bad input by throwing. oconv and iconv accept
 * mostly the same format codes and both count from the same epoch date.
 */
package io.prophecy.datastage

import java.time.LocalDate

import java.util.zip.CRC32
import scala.util.Try
import java.util.Calendar
import java.text.SimpleDateFormat
import java.time.LocalDateTime
import java.util.TimeZone

object ScalaFunctions {

  /**
   * Returns the 1-based position of searchString in sourceString, counting from position start. It
   * returns 0 when there is no match and 1 for an empty search string. start must be at least 1,
   * since substring(start - 1) throws for a negative index.
   */
  def dsLocate(searchString: String, sourceString: String, start: Int): Int =
    if (searchString.isEmpty) 1
    else {
      if (start > sourceString.length || sourceString.isEmpty) 0
      else {
        if (sourceString.substring(start - 1).contains(searchString))
          // indexOf is relative to the cut at start - 1, so adding start gives an absolute 1-based
          // position; dsLocate("lo", "hello", 1) yields 3 + 1 = 4.
          sourceString.substring(start - 1).indexOf(searchString) + start
        else 0
      }
    }

  /**
   * Character-for-character translation: each character of expression1 becomes the character at
   * the same position in expression2. Surplus characters of expression1 are deleted. All other
   * characters pass through, so convert("abc", "xy", "aabbcc") gives "xxyy".
   */
  def convert(expression1: String, expression2: String, variable: String): String = {
    // Entries appended later overwrite earlier ones, so a character repeated in expression1 takes
    // its last mapping.
    val conversion = Map() ++ (expression1
      .slice(0, expression2.length)
      .zip(expression2)
      .map(x => (x._1, x._2.toString)) ++
      expression1.drop(expression2.length).map(x => (x, "")))
    variable.iterator.flatMap(c => conversion.getOrElse(c, c.toString)).mkString
  }

  /**
   * Returns numSubstr consecutive fields starting at the 1-based occurrence, rejoined with the
   * delimiter; an occurrence below 1 is treated as 1. field("a,b,c,d", ",", 2, 2) gives "b,c".
   * slice clips out-of-range ends, so a request past the last field returns "".
   */
  def field(dataString: String, delimiter: String, occurrence: Int, numSubstr: Int): String = {
    // split reads the delimiter as a regular expression and drops trailing empty fields, while
    // mkString rejoins with the delimiter taken literally.
    val fields        = dataString.split(delimiter)
    val index         = if (occurrence < 1) 0 else occurrence - 1
    val endIndex      = index + numSubstr
    val selectedFields = fields.slice(index, endIndex)
    selectedFields.mkString(delimiter)
  }

  def field3(dataString: String, delimiter: String, occurrence: Int): String = {
    val fields = dataString.split(delimiter)
    val index = if (occurrence < 1) 0 else occurrence - 1
    // The slice stops before the last field, so field3("a,b,c,d", ",", 2) gives "b,c".
    val selectedFields = fields.slice(index, fields.length - 1)
    selectedFields.mkString(delimiter)
  }

  /**
   * Counts delimited fields, ignoring empty ones: dcount("a,,b", ",") is 2. The delimiter is read
   * as a regular expression.
   */
  def dcount(dataString: String, delimiter: String): Int =
    delimiter match {
      // An empty delimiter counts one more than the string length, so "" gives 1.
      case "" => 1 + dataString.length()
      case _  => dataString.split(delimiter).count(_.nonEmpty)
    }

  /**
   * Parses a date-like string with the first matching pattern, then adds x units chosen by the
   * fields it contains. A full date adds days, year-month adds months, a year alone adds years,
   * and month-day adds days within a fixed 365-day year. Any other field set, or text matching no
   * pattern, throws.
   */
  def datastageDateAdd(inputDateString: String, x: Int): String = {
    import java.time._
    import java.time.format.DateTimeFormatter
    import java.time.temporal.ChronoField
    import scala.collection.immutable.ListMap

    // A def, so the map is rebuilt on each call; ListMap keeps the listed order, which is the
    // order patterns are tried.
    def formatsWithLeastUnit = ListMap() ++ List(
      ("yyyy-MM-dd", "day"),
      ("yyyy-MMdd", "day"),
      ("yyyy-ddMM", "day"),
      ("yy-MM-dd", "day"),
      ("dd-MM-yyyy", "day"),
      ("dd-yyyy-MM", "day"),
      ("yyyy-MM", "month"),
      ("MM", "month"),
      ("yyyy", "year"),
      ("MM-dd", "day")
    )
    def getSmallestUnit(dateString: String): Option[(String, temporal.TemporalAccessor)] = {
      // Each pattern is offered three times: as listed with "-", with "/" instead, and with no
      // separator.
      val formatToLeastUnitMap = ListMap() ++ formatsWithLeastUnit ++
        formatsWithLeastUnit.toList.map(x => (x._1.replace("-", "/"), x._2)) ++
        formatsWithLeastUnit.toList.map(x => (x._1.replace("-", ""), x._2))
      // Keys come from a ListMap, so patterns are tried in listing order and a compact "20240512"
      // reads as yyyyMMdd; the first pattern that parses wins and its unit is never used.
      val tentativeFormat = formatToLeastUnitMap.keys.view
        .flatMap(f => Try((f, DateTimeFormatter.ofPattern(f).parse(dateString))).toOption)
        .headOption
      tentativeFormat.map(f => (formatToLeastUnitMap(f._1), f._2))
    }

    // Walks the months from index currMonth, subtracting month lengths until the remaining 0-based
    // day offset fits. It returns a 1-based (month, day).
    def findMonthAndDay(days: Int, currMonth: Int, maxDaysInMonth: List[Int]): (Int, Int) = {
      val daysInCurrentMonth = maxDaysInMonth(currMonth)
      if (days < daysInCurrentMonth) {
        (currMonth + 1, days + 1)
      } else {
        findMonthAndDay(days - daysInCurrentMonth, (currMonth + 1) % 12, maxDaysInMonth)
      }
    }

    // Converts month/day to a 0-based day-of-year in a 365-day year with February at 28, adds
    // daysToAdd, and wraps around.
    def addDaysToMonthAndDay(month: Int, day: Int, daysToAdd: Int): (Int, Int) = {
      val maxDaysInMonth = List(31, 28, 31, 30, 31, 30, 31, 31, 30, 31, 30, 31)
      val totalDays = maxDaysInMonth.sum
      val daysSinceStart = maxDaysInMonth.take(month - 1).sum + (day - 1) + daysToAdd
      // floorMod keeps the offset in 0..364 for negative sums too: December 31 plus 1 is 334 + 30
      // + 1 = 365, which wraps to 0, i.e. January 1; January 1 minus 1 is -1, which wraps to 364,
      // i.e. December 31.
      val adjustedDays = Math.floorMod(daysSinceStart, totalDays)
      findMonthAndDay(adjustedDays, 0, maxDaysInMonth)
    }

    getSmallestUnit(inputDateString) match {
      case Some((_, date)) =>
        // Extract relevant fields
        val hasYear = date.isSupported(ChronoField.YEAR)
        val hasMonth = date.isSupported(ChronoField.MONTH_OF_YEAR)
        val hasDay = date.isSupported(ChronoField.DAY_OF_MONTH)

        (hasYear, hasMonth, hasDay) match {
          case (true, true, true) =>
            val day = LocalDate.of(
              date.get(ChronoField.YEAR),
              date.get(ChronoField.MONTH_OF_YEAR),
              date.get(ChronoField.DAY_OF_MONTH)
            )
            day.plusDays(x).toString

          case (true, true, false) =>
            val month = YearMonth.of(
              date.get(ChronoField.YEAR),
              date.get(ChronoField.MONTH_OF_YEAR)
            )
            month.plusMonths(x).toString

          case (true, false, false) =>
            val year = Year.of(date.get(ChronoField.YEAR))
            year.plusYears(x).toString

          // A month-day has no year, so leap days are ignored and the result wraps within one
          // year.
          case (false, true, true) =>
            val currentMonth = date.get(ChronoField.MONTH_OF_YEAR)
            val currentDay = date.get(ChronoField.DAY_OF_MONTH)
            val (newMonth, newDay) = addDaysToMonthAndDay(currentMonth, currentDay, x)
            MonthDay.of(newMonth, newDay).toString

          // Reached for a parsed month alone ("MM"), which has neither year nor day.
          case _ =>
            throw new Exception(s"Unsupported date format $inputDateString")
        }
      case None =>
        throw new Exception("Could not parse date for addition")

    }
  }

  /**
   * Encodes the string in the EBCDIC code page Cp1047 and lists each byte as an unsigned decimal,
   * separated by spaces.
   */
  def ebcdic(dataString: String): String = {
    val bufferSlice = dataString.getBytes("Cp1047")
    // The zero-padded binary string parsed back in base 2 equals b & 0xFF, so a byte 0xC1 prints
    // as "193".
    bufferSlice.map(b => Integer.parseInt(String.format("%8s", Integer.toBinaryString(b & 0xFF)).replace(' ', '0'), 2)).mkString(" ")
  }

  /**
   * Turns an internal number (days or months since 1970-01-01, or an integer) into display text
   * chosen by the format code. Unknown codes throw IllegalArgumentException, and non-numeric input
   * to the numeric codes throws NumberFormatException.
   */
  def oconv(input: String, format: String): String = {
    import java.time.LocalDate
    import java.time.format.DateTimeFormatter

    // Define the epoch date
    val epochDate = LocalDate.of(1970, 1, 1)

    // Define the standard date formatter
    def stdDateFormat = DateTimeFormatter.ofPattern("yyyy-MM-dd")
    def stdDateFormatWithoutDate = DateTimeFormatter.ofPattern("yyyy-MM")

    format match {
      // Always prints the first of the month: 1 gives "1970-02-01".
      case "D-YM[4,2]" =>
        // Convert input to number of months since epoch
        val months = input.toInt
        epochDate.plusMonths(months).format(stdDateFormat)

      // DW and DWA both return the upper-case weekday name; 0 gives "THURSDAY".
      case "DW" =>
        val days = input.toInt
        epochDate.plusDays(days).getDayOfWeek.toString

      case "MB" =>
        val integer = input.toInt
        Integer.toBinaryString(integer)

      case "MO" =>
        val integer = input.toInt
        Integer.toOctalString(integer)

      case "MX" =>
        val integer = input.toInt
        Integer.toHexString(integer)

      case "DWA" =>
        val days = input.toInt
        epochDate.plusDays(days).getDayOfWeek.toString

      // The per-character codes carry no padding, so "A" (65) becomes the seven digits "1000001"
      // and output lengths vary by character.
      case "MB0C" =>
        input.map(ch => Integer.toBinaryString(ch.toInt)).mkString("")

      case "MO0C" =>
        input.map(ch => Integer.toOctalString(ch.toInt)).mkString("")

      case "MX0C" =>
        input.map(ch => Integer.toHexString(ch.toInt)).mkString("")

      // Here the count is 1-based: input 1 gives "1970-01-01".
      case "D YMD" =>
        val jdn = input.toInt
        epochDate.plusDays(jdn - 1).format(stdDateFormat)

      case "D-M[2]" =>
        val dayssince = input.toInt
        epochDate.plusDays(dayssince).format(stdDateFormatWithoutDate)

      case "D-YMD[4,2,2]" =>
        val dayssince = input.toInt
        epochDate.plusDays(dayssince).format(stdDateFormat)

      case _ =>
        throw new IllegalArgumentException("Invalid format")
    }
  }

  /**
   * Reverse of oconv: parses display text into an internal number or string according to the
   * format code. Dates become day or month counts from 1970-01-01, and binary, octal or hex text
   * becomes decimal or characters. Input starting with "MD" passes through untouched.
   */
  def iconv(input: String, format: String): String = {
    import java.time.LocalDate
    import java.time.format.DateTimeFormatter
    import java.time.temporal.{ChronoUnit}
    import scala.util.Try

    // Define the epoch date. This is the date from which we will calculate the number of days/months.
    val epochDate = LocalDate.of(1970, 1, 1)

    // Normalizes two-digit groups and tries the six patterns in order, returning the first date
    // that parses. Two-digit years resolve into 2000–2099.
    def parseAmbiguousDate(input: String): LocalDate = {
      val formattedInput = input.grouped(2).map(_.toInt).map(x => "%02d".format(x)).mkString("")
      val parsers = List(
        DateTimeFormatter.ofPattern("ddMMyy"),
        DateTimeFormatter.ofPattern("ddyyMM"),
        DateTimeFormatter.ofPattern("yyddMM"),
        DateTimeFormatter.ofPattern("yyMMdd"),
        DateTimeFormatter.ofPattern("MMddyy"),
        DateTimeFormatter.ofPattern("MMyydd")
      )

      // head throws NoSuchElementException when no pattern yields a valid date.
      parsers.view
        .flatMap(p => Try(LocalDate.parse(formattedInput, p)).toOption)
        .head
    }

    // Strips whitespace, "-" and "/", then dispatches on digit count. Eight digits are yyyyMMdd,
    // seven pad the day, five or six go to the ambiguous patterns, and anything else throws.
    def parseDate(rawInput: String): LocalDate = {
      val input = rawInput.trim.replaceAll("""\s""", "").replace("-", "").replace("/", "")
      input match {
        case date if date.matches("""\d{8}""") =>
          LocalDate.parse(date, DateTimeFormatter.ofPattern("yyyyMMdd"))

        case date if date.matches("""\d{7}""") =>
          // A one-digit day is padded: "1970011" becomes "19700101".
          val formattedInput = date.take(6) + "0" + date.takeRight(1)
          LocalDate.parse(formattedInput, DateTimeFormatter.ofPattern("yyyyMMdd"))

        // "12345" groups as 12, 34, 5, becoming "123405". ddMMyy fails on month 34, so ddyyMM
        // yields 2034-05-12.
        case date if date.matches("""\d{5}|\d{6}""") =>
          val formattedInput = input.grouped(2).map(_.toInt).map(x => "%02d".format(x)).mkString("")
          parseAmbiguousDate(formattedInput)

        case _ =>
          throw new Exception("Unable to parse date time string to local date")
      }
    }

    // Ignore string internal date format (MD, MDYD etc) from input
    if (input.startsWith("MD")) {
      // Returned unchanged whatever the format code.
      input
    }
    // Convert the input date into an internal store number based on the format
    else {
      format match {
        case "D-YM[4,2]" =>
          val date = parseDate(input)
          // Counting from the first of the month makes the day irrelevant: any date in 1970-03
          // gives "2".
          val months = ChronoUnit.MONTHS.between(epochDate, date.withDayOfMonth(1))
          months.toString

        case "D" =>
          val date = parseDate(input)
          val days = ChronoUnit.DAYS.between(epochDate, date)
          days.toString

        case "MB" =>
          val value = Integer.parseInt(input, 2)
          value.toString

        case "MO" =>
          val value = Integer.parseInt(input, 8)
          value.toString

        // Accepts an hour number with AM or PM and returns seconds after midnight: "3PM" gives 3 *
        // 3600 + 43200 = 54000, and "12AM" gives 0. Text with anything besides the hour and marker
        // makes parseInt throw; input with neither marker is returned as is.
        case "MT" =>
          if(input.contains("AM")) {
            Integer.toString(Integer.parseInt(input.replace("AM", "")) % 12 * 60 * 60)
          }
          else if(input.contains("PM")) {
            Integer.toString(Integer.parseInt(input.replace("PM", "")) % 12 * 60 * 60 + 12 * 60 * 60)
          }
          else input

        case "MX" =>
          val value = Integer.parseInt(input, 16)
          value.toString

        case "MB0C" =>
          // Each eight-digit group becomes one character.
          val binValues: List[Int] = input.grouped(8).toList.map(x => Integer.parseInt(x, 2))
          (binValues.map(x => x.toChar)).mkString("")

        case "MO0C" =>
          // Three octal digits per character: "101102" gives "AB".
          val octValues = input.grouped(3).toList.map(x => Integer.parseInt(x, 8))
          (octValues.map(x => x.toChar)).mkString("")

        case "MX0C" =>
          // Two hex digits per character: "4142" gives "AB".
          val hexValues: List[Int] = input.grouped(2).toList.map(x => Integer.parseInt(x, 16))
          (hexValues.map(x => x.toChar)).mkString("")

        case "D YMD" =>
          val date = parseDate(input)
          val days = ChronoUnit.DAYS.between(epochDate, date)
          days.toInt.toString

        case "D-M[2]" =>
          val date = parseDate(input)
          val days = ChronoUnit.DAYS.between(epochDate, date)
          days.toString

        case "D-YMD[4,2,2]" =>
          val date = parseDate(input)
          val days = ChronoUnit.DAYS.between(epochDate, date)
          days.toInt.toString

        case _ =>
          throw new IllegalArgumentException("Invalid format")
      }
    }
  }

  /**
   * Removes the concatenation c1 + c2 at most once from the start and once from the end:
   * trim3("ab-x-ab", "a", "b") gives "-x-". Lone occurrences of c1 or c2 stay.
   */
  def trim3(x: String, c1: String, c2: String): String = {
    val prefixToRemove = c1 + c2
    val suffixToRemove = c1 + c2

    val trimmedPrefix = x.stripPrefix(prefixToRemove)
    val trimmedString = trimmedPrefix.stripSuffix(suffixToRemove)
    trimmedString
  }

  /**
   * Treats the number as a 1-based day count from 1900-01-01, so 1 gives "1900-01-01". Calendar
   * works in the default time zone and keeps the current time of day, but only the date is
   * formatted.
   */
  def convertJulian(dataString: String): String = {
    val julianDate  = dataString.toInt // Convert dataString to Int (Julian date)
    val calendar    = Calendar.getInstance()
    calendar.set(1900, Calendar.JANUARY, 1)
    calendar.add(Calendar.DAY_OF_MONTH, julianDate - 1) // Add (julianDate - 1) days to the start of 1900
    val dateFormat = new SimpleDateFormat("yyyy-MM-dd")
    val standardDate = dateFormat.format(calendar.getTime)
    standardDate
  }

  /**
   * Shifts a yyyy-MM-dd date by years, then months, then days, and formats it back.
   */
  def dateOffsetByComponents(baseDateStr: String, yearOffset: Int, monthOffset: Int, dayOfMonthOffset: Int): String = {
    val dateFormat = new SimpleDateFormat("yyyy-MM-dd")
    val baseDate = dateFormat.parse(baseDateStr)

    val calendar = Calendar.getInstance()
    calendar.setTime(baseDate)

    // The order matters because adding months clamps the day to the month's length: 1970-01-31
    // plus one month becomes 1970-02-28, and one more day gives 1970-03-01.
    calendar.add(Calendar.YEAR, yearOffset)
    calendar.add(Calendar.MONTH, monthOffset)
    calendar.add(Calendar.DAY_OF_MONTH, dayOfMonthOffset)

    val resultDate = calendar.getTime
    dateFormat.format(resultDate)
  }

  /**
   * Returns whole days from sourceDateStr to givenDateStr, negative when the given date is
   * earlier.
   */
  def daysSinceFromDate(givenDateStr: String, sourceDateStr: String): Int = {
    val dateFormat = new SimpleDateFormat("yyyy-MM-dd")
    // Set the time zone of the SimpleDateFormat instance to UTC
    dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"))

    val sourceDate = dateFormat.parse(sourceDateStr)
    val givenDate = dateFormat.parse(givenDateStr)

    // Create calendar instances and explicitly set the time zone to UTC
    val sourceCalendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"))
    sourceCalendar.setTime(sourceDate)

    val givenCalendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"))
    givenCalendar.setTime(givenDate)

    val millisDifference = givenCalendar.getTimeInMillis - sourceCalendar.getTimeInMillis
    // Both times are UTC midnights, so no daylight-saving day is 23 or 25 hours and the division
    // is exact.
    val daysDifference = (millisDifference / (1000 * 60 * 60 * 24)).toInt

    daysDifference
  }

  /**
   * Returns the 1-based position of the occurrence-th match, or 0 when it does not exist, an
   * argument is null, or occurrence is not positive. An empty substring gives 1.
   */
  def index(string: String, substring: String, occurrence: Int): Int = {
    if (string == null || substring == null || occurrence <= 0) {
      return 0
    }
    if (substring.isEmpty) return 1

    var index = -1

    // Start searching for the substring
    index = string.indexOf(substring)
    if(index == -1) return 0

    for (_ <- 1 until occurrence) {
      // Searching from index + 1 lets matches overlap: index("aaa", "aa", 2) is 2.
      index = string.indexOf(substring, index + 1)
      if (index == -1) return 0 // Return 0 if the nth occurrence isn't found
    }

    index + 1 // Adding 1 because indexOf is 0-based, but we want 1-based index
  }

  /**
   * Gregorian rule: 1900 has 365 days and 2000 has 366.
   */
  def numberOfDaysInAyear(year: Int): Int = {
    if (year % 4 == 0 && (year % 100 != 0 || year % 400 == 0)) {
      366 // Leap year
    } else {
      365 // Not a leap year
    }
  }

  /**
   * Returns the weekday of a yyyy-MM-dd date counted from originDay as 1, using ISO values Monday
   * 1 to Sunday 7. A Wednesday with origin "Monday" gives (3 - 1 + 7) % 7 + 1 = 3.
   */
  def weekDayFromDate(date: String, originDay: String): Int = {
    import java.time.LocalDate
    import java.time.format.DateTimeFormatter
    import java.time.DayOfWeek

    // Parse the date
    val dateFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd")
    val parsedDate = LocalDate.parse(date, dateFormatter)

    // Get the DayOfWeek
    val dayOfWeek: DayOfWeek = parsedDate.getDayOfWeek

    // Convert originDay to integer
    val dayInteger = originDay match {
      case "Sunday" => 7
      case "Monday" => 1
      case "Tuesday" => 2
      case "Wednesday" => 3
      case "Thursday" => 4
      case "Friday" => 5
      case "Saturday" => 6
      // The match is case-sensitive, so "monday" also lands here; origin 0 shifts Monday to
      // Saturday up by one and turns Sunday into 1.
      case _ => 0  // Unknown day
    }

    // Calculate the relative day of the week
    val relativeDay = (dayOfWeek.getValue - dayInteger + 7) % 7 + 1

    relativeDay
  }

  /**
   * CRC-32 of the UTF-8 bytes, returned unsigned in a Long between 0 and 2^32 - 1.
   */
  def dsCrc32(input: String): Long = {
    val crc32 = new CRC32()
    crc32.update(input.getBytes("UTF-8"))
    crc32.getValue
  }

  /**
   * Applies a 1-based substring to every element; nulls stay null. A start of 0 or less, or past
   * the element's end, gives "", and the end is clipped to the element length.
   */
  def substringArrayElements(dynamicArray: Array[String], start: Int, length: Int): Array[String] =
    dynamicArray.map { element =>
      if (element == null)
        null
      else if (start <= 0)
        ""
      else {
        // "abcdef" with start 2 and length 3 gives endIndex 4 and substring(1, 4), which is "bcd".
        val endIndex = start + length - 1
        if (start <= element.length)
          element.substring(start - 1, math.min(endIndex, element.length))
        else
          ""
      }
    }

  /**
   * Returns 1 if any ASCII letter is present, 0 if none (accented letters do not count), and -1
   * for null.
   */
  def alpha(expression: String): Int =
    if (expression == null) -1
    else if (expression.exists(c => (c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z'))) 1
    else 0

  /**
   * With occurrence below 1, replaces every literal match. Otherwise it keeps the first begin - 1
   * matches, replaces the begin-th, then replaces up to occurrence - 1 of the matches after it.
   */
  def eReplace(expression: String,
    substring: String,
    replacement: String,
    occurrence: Int = -1,
    begin: Int = 1
  ): String = {

    // Replaces the first n matches of target, left to right; when n is 0 or the matches run out,
    // the string so far is returned.
    def replaceNthOccurrence(input: String, target: String, replacement: String, n: Int): String = {
      var result       = input
      var startIndex   = 0
      var i            = 1
      while (i <= n) {
        val index = result.indexOf(target, startIndex)
        if (index == -1) {
          return result
        }
        result = result.substring(0, index) + replacement + result.substring(index + target.length)
        // Resuming after the inserted text stops a replacement that contains the target from being
        // matched again.
        startIndex = index + replacement.length
        i += 1
      }
      result
    }

    if (occurrence < 1) {
      expression.replace(substring, replacement)
    } else {
      val parts =
        // split reads substring as a regular expression, unlike replace in the branch above.
        expression.split(substring, -1) // -1 to keep trailing empty strings

      // Fewer than begin matches means nothing is replaced.
      if (parts.length <= begin) {
        expression
      } else {
        // For "a-b-c-d" with "-", "+", occurrence 2 and begin 1: before is "a", after is "b-c-d",
        // and one more replacement gives "a+b+c-d".
        val before = parts.take(begin).mkString(substring)
        val after = parts.drop(begin).mkString(substring)

        val remainingReplacements = math.max(
          0,
          occurrence - 1
        )
        val replacedAfter = replaceNthOccurrence(after, substring, replacement, remainingReplacements)
        before + replacement + replacedAfter
      }
    }
  }

  /**
   * Adds whole seconds to an ISO local date-time after turning en dashes into hyphens. toLong
   * truncates toward zero, so 1.9 adds one second.
   */
  def timestampFromSecondsSince(seconds: Double, baseTimestampStr: String): String = {
    // Parse the base timestamp using LocalDateTime
    val baseTimestamp = LocalDateTime.parse(baseTimestampStr.replace('–', '-'))
    // Convert seconds to a Long and add them to the base timestamp
    val resultTimestamp = baseTimestamp.plusSeconds(seconds.toLong)

    resultTimestamp.toString
  }

  /**
   * Returns a same-length copy with every element equal to item replaced by update. item must be
   * non-null, because equals is called on it.
   */
  def dsRemoveFromList(item: String, list: Array[String], update: String): Array[String] =
    list.map { value =>
      if (item.equals(value))
        update
      else
        value
    }

  /**
   * Gregorian date to Julian Day Number using integer arithmetic.
   */
  def julianDayFromDate(date: String): Int = {
    val formatter   = java.time.format.DateTimeFormatter.ofPattern("yyyy-MM-dd")
    val localDate   = java.time.LocalDate.parse(date, formatter)
    // a is 1 only for January and February, which moves them to the end of a March-based year so
    // the leap day comes last.
    val a           = (14 - localDate.getMonthValue) / 12
    val y           = localDate.getYear + 4800 - a
    val m           = localDate.getMonthValue + 12 * a - 3

    // 1970-01-01 gives a = 1, y = 6769, m = 10, and the sum is 2440588.
    localDate.getDayOfMonth + (153 * m + 2) / 5 + 365 * y + y / 4 - y / 100 + y / 400 - 32045
  }

  /**
   * Inverse of julianDayFromDate: 2440588 gives back "1970-01-01".
   */
  def dateFromJulianDay(julianDay: Int): String = {
    val j  = julianDay + 32044
    // 146097, 36524 and 1461 are the day counts of a Gregorian 400-year cycle, a non-leap century
    // and a four-year block.
    val g  = j / 146097
    val dg = j % 146097
    val c  = (dg / 36524 + 1) * 3 / 4
    val dc = dg - c * 36524
    val b  = dc / 1461
    val db = dc % 1461
    val a  = (db / 365 + 1) * 3 / 4
    val da = db - a * 365
    val y  = g * 400 + c * 100 + b * 4 + a
    val m  = (da * 5 + 308) / 153 - 2
    val d  = da - (m + 4) * 153 / 5 + 122

    // m counts from March, so (m + 2) / 12 adds a year for January and February.
    val year  = y - 4800 + (m + 2) / 12
    val month = (m + 2) % 12 + 1
    val day   = d + 1
    s"%04d-%02d-%02d".format(year, month, day)
  }

}
