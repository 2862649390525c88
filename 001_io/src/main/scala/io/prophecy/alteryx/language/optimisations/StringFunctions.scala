/*
 * Rewrites string-function calls in an expression tree into calls under other function names. It
 * also builds method-style calls, binary operators and literal arguments where the target form
 * needs them. visitPost matches a FunctionCustomExpression by its name, ignoring case, and
 * sometimes by its argument count, and returns the replacement tree; any other node comes back
 * unchanged. Several forms take an optional trailing numeric flag: a non-zero flag wraps both
 * operands in lower, or puts "(?i)" in front of a literal regex. The private helpers startsWith
 * and endsWith build the like-pattern form used by the StartsWith and endswith cases. doPre
 * returns false and doPost returns true.
 */
package io.prophecy.alteryx.language.optimisations
import io.prophecy.abinitio.xfr.ast._
object StringFunctions extends Optimize {

  override def visitPre(ast: CustomAST, scope: TraverseScope): CustomAST =
    ???

  /**
   * Cases are tried top to bottom and the first match wins, so a name plus argument-count guard
   * picks one variant. Guards use equalsIgnoreCase, so "CONTAINS" and "contains" reach the same
   * case.
   */
  override def visitPost(ast: CustomAST, oldId: Int, scope: TraverseScope): CustomAST = {
    ast match {
      // With a flag of 1, contains(a, "x", 1) becomes lower(a).contains(lower("x")); with 0 it
      // becomes a.contains("x") with the operands untouched.
      case FunctionCustomExpression(name, _, args) if name.equalsIgnoreCase("contains") && args.size == 3 =>
        // The flag must be a SimpleCustomExpression holding a literal, or the cast throws
        // ClassCastException and lit.get throws NoSuchElementException. A double such as 1.7
        // truncates to 1, and a literal of any other type, such as a string, counts as 0.
        val caseInsensitive = args.last.asInstanceOf[SimpleCustomExpression].lit.get match {
          case IntLiteralCustomTerm(value)    => value
          case DoubleLiteralCustomTerm(value) => value.toInt
          case _                              => 0
        }
        if (caseInsensitive == 0) {
          FunctionOnObjectExpression(args.head, FunctionCustomExpression("contains", Seq(args.tail.head)))
        } else {
          val lowerArg1 = FunctionCustomExpression("lower", Seq(args.head))
          val lowerArg2 = FunctionCustomExpression("lower", Seq(args.tail.head))
          FunctionOnObjectExpression(lowerArg1, FunctionCustomExpression("contains", Seq(lowerArg2)))
        }
      // The two-argument form has no flag and is always treated as case-insensitive, so both
      // operands are lower-cased.
      case FunctionCustomExpression(name, _, args) if name.equalsIgnoreCase("contains") && args.size == 2 =>
        val lowerArg1 = FunctionCustomExpression("lower", Seq(args.head))
        val lowerArg2 = FunctionCustomExpression("lower", Seq(args.tail.head))
        FunctionOnObjectExpression(lowerArg1, FunctionCustomExpression("contains", Seq(lowerArg2)))
      // Unlike contains, notContains lowers nothing and ignores case handling; the contains call
      // is wrapped in not.
      case FunctionCustomExpression(name, _, args) if name.equalsIgnoreCase("notContains") && args.size == 2 =>
        FunctionCustomExpression(
          "not",
          Seq(FunctionOnObjectExpression(args.head, FunctionCustomExpression("contains", Seq(args.last))))
        )
      // Appends the pattern \s+ (the Scala literal "\\s+") as the split separator and counts the
      // resulting pieces with size; every argument of the original call is kept ahead of it.
      case FunctionCustomExpression(name, _, args) if name.equalsIgnoreCase("CountWords") =>
        FunctionCustomExpression(
          "size",
          Seq(FunctionCustomExpression("split", args ++ Seq(SimpleCustomExpression(Some(StringLiteralCustomTerm("\\s+"))))))
        )
      // Two-argument endswith is always case-insensitive, like the two-argument contains.
      case FunctionCustomExpression(name, _, args) if name.equalsIgnoreCase("endswith") & args.size == 2 =>
        val lowerArg1 = FunctionCustomExpression("lower", Seq(args.head))
        val lowerArg2 = FunctionCustomExpression("lower", Seq(args.tail.head))
        endsWith(lowerArg1, lowerArg2)
      // Reads the same trailing flag as contains: 0 compares the operands as given, and any other
      // value compares their lower-cased forms.
      case FunctionCustomExpression(name, _, args) if name.equalsIgnoreCase("endswith") & args.size == 3 =>
        val caseInsensitive = args.last.asInstanceOf[SimpleCustomExpression].lit.get match {
          case IntLiteralCustomTerm(value)    => value
          case DoubleLiteralCustomTerm(value) => value.toInt
          case _                              => 0
        }
        if (caseInsensitive == 0) {
          endsWith(args.head, args.tail.head)
        } else {
          val lowerArg1 = FunctionCustomExpression("lower", Seq(args.head))
          val lowerArg2 = FunctionCustomExpression("lower", Seq(args.tail.head))
          endsWith(lowerArg1, lowerArg2)
        }
      // The argument order is reversed, so findString(s, t) becomes locate(t, s); with more
      // arguments the whole list is reversed.
      case FunctionCustomExpression(name, _, args) if name.equalsIgnoreCase("findString") =>
        FunctionCustomExpression("locate", args.reverse)
      // Builds string_substring(s, 1, instr(s, t) - 1), which keeps the text before the found
      // position. If instr yields 4, the length passed is 3. instr receives every argument of the
      // original call.
      case FunctionCustomExpression(name, _, args) if name.equalsIgnoreCase("getLeft") =>
        FunctionCustomExpression(
          "string_substring",
          Seq(
            args.head,
            SimpleCustomExpression(Some(IntLiteralCustomTerm(1))),
            BinOpCustomExpression(
              "-",
              FunctionCustomExpression("instr", args),
              SimpleCustomExpression(Some(IntLiteralCustomTerm(1)))
            )
          )
        )
      // The start position is instr(...) plus the length of the last argument, which skips past
      // the search text. For example, instr 4 plus a one-character delimiter gives a start of 5.
      // The length argument is the full length of s.
      case FunctionCustomExpression(name, _, args) if name.equalsIgnoreCase("getRight") =>
        FunctionCustomExpression(
          "string_substring",
          Seq(
            args.head,
            BinOpCustomExpression(
              "+",
              FunctionCustomExpression("instr", args),
              FunctionCustomExpression("length", Seq(args.last))
            ),
            FunctionCustomExpression("length", Seq(args.head))
          )
        )
      // Splits the first argument on the second and passes the last argument to element_at
      // unchanged as the index.
      case FunctionCustomExpression(name, _, args) if name.equalsIgnoreCase("getPart") =>
        FunctionCustomExpression(
          "element_at",
          Seq(FunctionCustomExpression("split", Seq(args.head, args.tail.head)), args.last)
        )
      // Splits on whitespace and adds 1 to the given word index, so getWord(s, 0) becomes
      // element_at(split(s, "\s+"), 0 + 1).
      case FunctionCustomExpression(name, _, args) if name.equalsIgnoreCase("getWord") =>
        FunctionCustomExpression(
          "element_at",
          Seq(
            FunctionCustomExpression("split", Seq(args.head, SimpleCustomExpression(Some(StringLiteralCustomTerm("\\s+"))))),
            BinOpCustomExpression("+", args.last, SimpleCustomExpression(Some(IntLiteralCustomTerm(1))))
          )
        )
      // LEFT(s, n) becomes substring(s, 1, n); every argument after the first is appended after
      // the fixed start of 1.
      case FunctionCustomExpression(name, _, args) if name.equalsIgnoreCase("LEFT") =>
        FunctionCustomExpression(
          "substring",
          Seq(args.head, SimpleCustomExpression(Some(IntLiteralCustomTerm(1)), None)) ++ args.tail
        )
      case FunctionCustomExpression(name, _, args) if name.equalsIgnoreCase("Length") =>
        FunctionCustomExpression("length", args)
      case FunctionCustomExpression(name, _, args) if name.equalsIgnoreCase("LowerCase") =>
        FunctionCustomExpression("lower", args)
      // Both the ASCII and the UTF-8 forms map directly to md5 with the same arguments.
      case FunctionCustomExpression(name, _, args)
          if name.equalsIgnoreCase("MD5_ASCII") | name.equalsIgnoreCase("MD5_UTF8") =>
        FunctionCustomExpression("md5", args)
      // The Unicode form first wraps the arguments in encode with the charset literal "UTF-8", and
      // md5 receives that result.
      case FunctionCustomExpression(name, _, args) if name.equalsIgnoreCase("MD5_UNICODE") =>
        FunctionCustomExpression(
          "md5",
          Seq(FunctionCustomExpression("encode", args ++ Seq(SimpleCustomExpression(Some(StringLiteralCustomTerm("UTF-8"))))))
        )
      case FunctionCustomExpression(name, _, args) if name.equalsIgnoreCase("padLeft") =>
        FunctionCustomExpression("lpad", args)
      case FunctionCustomExpression(name, _, args) if name.equalsIgnoreCase("padRight") =>
        FunctionCustomExpression("rpad", args)
      // The two-argument form is always case-insensitive. The regex must be a string literal, or
      // the casts and lit.get throw. The count is the number of split pieces minus one: "a1b1c"
      // split on "1" gives 3 pieces, so 2.
      case FunctionCustomExpression(name, _, args) if name.equalsIgnoreCase("REGEX_CountMatches") && args.size == 2 =>
        val givenRegex = args.tail.head.asInstanceOf[SimpleCustomExpression].lit.get.asInstanceOf[StringLiteralCustomTerm].value
        // Checks for an existing "(?i)" prefix so the flag is not added twice.
        val newRegex   = if (!givenRegex.startsWith("(?i)")) "(?i)" + givenRegex else givenRegex
        BinOpCustomExpression(
          "-",
          FunctionCustomExpression(
            "size",
            Seq(FunctionCustomExpression("split", Seq(args.head, SimpleCustomExpression(Some(StringLiteralCustomTerm(newRegex))))))
          ),
          SimpleCustomExpression(Some(IntLiteralCustomTerm(1)), None)
        )
      // With a 0 flag the regex argument is passed to split as it stands, so only the non-zero
      // branch needs it to be a string literal.
      case FunctionCustomExpression(name, _, args) if name.equalsIgnoreCase("REGEX_CountMatches") && args.size == 3 =>
        val caseInsensitive = args.last.asInstanceOf[SimpleCustomExpression].lit.get match {
          case IntLiteralCustomTerm(value)    => value
          case DoubleLiteralCustomTerm(value) => value.toInt
          case _                              => 0
        }
        if (caseInsensitive == 0) {
          BinOpCustomExpression(
            "-",
            FunctionCustomExpression("size", Seq(FunctionCustomExpression("split", Seq(args.head, args.tail.head)))),
            SimpleCustomExpression(Some(IntLiteralCustomTerm(1)), None)
          )
        } else {
          val givenRegex = args.tail.head.asInstanceOf[SimpleCustomExpression].lit.get.asInstanceOf[StringLiteralCustomTerm].value
          val newRegex   = if (!givenRegex.startsWith("(?i)")) "(?i)" + givenRegex else givenRegex
          BinOpCustomExpression(
            "-",
            FunctionCustomExpression(
              "size",
              Seq(FunctionCustomExpression("split", Seq(args.head, SimpleCustomExpression(Some(StringLiteralCustomTerm(newRegex))))))
            ),
            SimpleCustomExpression(Some(IntLiteralCustomTerm(1)), None)
          )
        }
      // Extracts group 0, the whole match, and tests whether its length is above 0, so a match
      // that yields empty text makes the result false. The pattern is taken from args.last.
      case FunctionCustomExpression(name, _, args) if name.equalsIgnoreCase("REGEX_Match") =>
        BinOpCustomExpression(
          ">",
          FunctionCustomExpression(
            "length",
            Seq(
              FunctionCustomExpression(
                "regexp_extract",
                Seq(args.head, args.last, SimpleCustomExpression(Some(IntLiteralCustomTerm(0))))
              )
            )
          ),
          SimpleCustomExpression(Some(IntLiteralCustomTerm(0)))
        )
      // The three-argument form is always case-insensitive; the pattern is rebuilt with "(?i)" and
      // the first and third arguments are kept.
      case FunctionCustomExpression(name, _, args) if name.equalsIgnoreCase("regex_replace") && args.size == 3 =>
        val givenRegex = args.tail.head.asInstanceOf[SimpleCustomExpression].lit.get.asInstanceOf[StringLiteralCustomTerm].value
        val newRegex   = if (!givenRegex.startsWith("(?i)")) "(?i)" + givenRegex else givenRegex
        FunctionCustomExpression(
          "regexp_replace",
          Seq(args.head, SimpleCustomExpression(Some(StringLiteralCustomTerm(newRegex))), args.last)
        )
      // A 0 flag drops only the flag and passes the first three arguments through; any other value
      // rebuilds the pattern with "(?i)" as in the three-argument case.
      case FunctionCustomExpression(name, _, args) if name.equalsIgnoreCase("regex_replace") && args.size == 4 =>
        val caseInsensitive = args.last.asInstanceOf[SimpleCustomExpression].lit.get match {
          case IntLiteralCustomTerm(value)    => value
          case DoubleLiteralCustomTerm(value) => value.toInt
          case _                              => 0
        }
        if (caseInsensitive == 0) {
          FunctionCustomExpression("regexp_replace", args.take(3))
        } else {
          val givenRegex = args.tail.head.asInstanceOf[SimpleCustomExpression].lit.get.asInstanceOf[StringLiteralCustomTerm].value
          val newRegex   = if (!givenRegex.startsWith("(?i)")) "(?i)" + givenRegex else givenRegex
          FunctionCustomExpression(
            "regexp_replace",
            Seq(args.head, SimpleCustomExpression(Some(StringLiteralCustomTerm(newRegex))), args.tail.tail.head)
          )
        }
      // The search text is plain text, so characters such as "." match only themselves.
      case FunctionCustomExpression(name, _, args) if name.equalsIgnoreCase("REPLACE") =>
        FunctionCustomExpression("replace", args)
      // ReplaceChar maps to the same replace call as REPLACE, with its arguments unchanged.
      case FunctionCustomExpression(name, _, args) if name.equalsIgnoreCase("ReplaceChar") =>
        FunctionCustomExpression("replace", args)
      // A function named size is renamed to length. The size calls created by CountWords and
      // REGEX_CountMatches are new nodes returned by this method, not children that were already
      // visited.
      case FunctionCustomExpression(name, _, args) if name.equalsIgnoreCase("size") =>
        FunctionCustomExpression("length", args)
      case FunctionCustomExpression(name, _, args) if name.equalsIgnoreCase("isNumber") =>
        FunctionCustomExpression("string_is_numeric", args)
      case FunctionCustomExpression(name, _, args) if name.equalsIgnoreCase("reverseString") =>
        FunctionCustomExpression("reverse", args)
      // The start is built as -1 * n, so RIGHT(s, 2) becomes substring(s, -1 * 2, 2), a negative
      // start position with the same n as its length.
      case FunctionCustomExpression(name, _, args) if name.equalsIgnoreCase("RIGHT") =>
        val negativeIndex = BinOpCustomExpression("*", SimpleCustomExpression(Some(IntLiteralCustomTerm(-1))), args.last)
        FunctionCustomExpression(
          "substring",
          Seq(args.head, negativeIndex, args.last)
        )
      // The two-argument StartsWith is always case-insensitive, matching contains and endswith.
      case FunctionCustomExpression(name, _, args) if name.equalsIgnoreCase("StartsWith") && args.size == 2 =>
        val lowerArg1 = FunctionCustomExpression("lower", Seq(args.head))
        val lowerArg2 = FunctionCustomExpression("lower", Seq(args.tail.head))
        startsWith(lowerArg1, lowerArg2)
      // The trailing flag is read as in the other three-argument forms: 0 keeps the operands as
      // given and non-zero lower-cases both.
      case FunctionCustomExpression(name, _, args) if name.equalsIgnoreCase("StartsWith") && args.size == 3 =>
        val caseInsensitive = args.last.asInstanceOf[SimpleCustomExpression].lit.get match {
          case IntLiteralCustomTerm(value)    => value
          case DoubleLiteralCustomTerm(value) => value.toInt
          case _                              => 0
        }
        if (caseInsensitive == 0) {
          startsWith(args.head, args.tail.head)
        } else {
          val lowerArg1 = FunctionCustomExpression("lower", Seq(args.head))
          val lowerArg2 = FunctionCustomExpression("lower", Seq(args.tail.head))
          startsWith(lowerArg1, lowerArg2)
        }
      // The three-argument Substring maps directly to string_substring.
      case FunctionCustomExpression(name, _, args) if name.equalsIgnoreCase("Substring") && args.size == 3 =>
        FunctionCustomExpression("string_substring", args)
      // Without a length, length(s) is appended as the third argument, so Substring(s, 3) becomes
      // string_substring(s, 3, length(s)).
      case FunctionCustomExpression(name, _, args) if name.equalsIgnoreCase("Substring") && args.size == 2 =>
        val lastArg = FunctionCustomExpression("length", Seq(args.head))
        FunctionCustomExpression("string_substring", args :+ lastArg)
      case FunctionCustomExpression(name, _, args) if name.equalsIgnoreCase("TitleCase") =>
        FunctionCustomExpression("initcap", args)
      // A custom trim set is used only when there are exactly two arguments and the second carries
      // a literal. That literal must be a string, or the cast throws.
      case FunctionCustomExpression(name, _, args) if name.equalsIgnoreCase("Trim") =>
        if (args.size == 2 && args(1).isInstanceOf[SimpleCustomExpression] && args(1).asInstanceOf[SimpleCustomExpression].lit.isDefined) {
          val trimChars =
            // The characters pass through escapeRegexCharacters before they are placed inside a
            // character class in the pattern below.
            escapeRegexCharacters(args(1).asInstanceOf[SimpleCustomExpression].lit.get.asInstanceOf[StringLiteralCustomTerm].value)
          // The pattern ^[chars]+|[chars]+$ removes runs of those characters at both ends; "$$" in
          // the s-interpolator yields one literal "$".
          FunctionCustomExpression(
            "regexp_replace",
            Seq(
              args.head,
              SimpleCustomExpression(Some(StringLiteralCustomTerm(s"^[$trimChars]+|[$trimChars]+$$"))),
              SimpleCustomExpression(Some(StringLiteralCustomTerm("")))
            )
          )
        } else
          // Any other shape, including a non-literal second argument, becomes a plain trim of the
          // first argument only.
          FunctionCustomExpression("trim", Seq(args.head))
      // TrimRight and TrimLeft keep only the first argument, so a second argument is dropped.
      case FunctionCustomExpression(name, _, args) if name.equalsIgnoreCase("TrimRight") =>
        FunctionCustomExpression("rtrim", Seq(args.head))
      case FunctionCustomExpression(name, _, args) if name.equalsIgnoreCase("TrimLeft") =>
        FunctionCustomExpression("ltrim", Seq(args.head))
      case FunctionCustomExpression(name, _, args) if name.equalsIgnoreCase("UpperCase") =>
        FunctionCustomExpression("upper", args)
      // Any arguments are discarded and uuid is called with none.
      case FunctionCustomExpression(name, _, _) if name.equalsIgnoreCase("UuidCreate") =>
        FunctionCustomExpression("uuid", Nil)
      // The Scala literal "^['\\\"]" is the regex ^['\"], one leading single or double quote. The
      // outer call then removes one trailing quote. The two quotes need not match, so 'abc"
      // becomes abc, and only one character is stripped at each end.
      case FunctionCustomExpression(name, _, args) if name.equalsIgnoreCase("stripQuotes") =>
        val firstReplace = FunctionCustomExpression(
          "regexp_replace",
          Seq(args.head) ++ Seq(
            SimpleCustomExpression(Some(StringLiteralCustomTerm("^['\\\"]"))),
            SimpleCustomExpression(Some(StringLiteralCustomTerm("")))
          )
        )
        FunctionCustomExpression(
          "regexp_replace",
          Seq(firstReplace) ++ Seq(
            SimpleCustomExpression(Some(StringLiteralCustomTerm("['\\\"]$"))),
            SimpleCustomExpression(Some(StringLiteralCustomTerm("")))
          )
        )
      // Only the last argument is kept for the call.
      case FunctionCustomExpression(name, _, args) if name.equalsIgnoreCase("decomposeUnicodeForMatch") =>
        FunctionCustomExpression("decomposeUnicodeForMatch", Seq(args.last))
      // These three cases keep the arguments and normalise only the spelling of the name, so
      // "FINDNTH" becomes "findNth".
      case FunctionCustomExpression(name, _, args) if name.equalsIgnoreCase("findNth") =>
        FunctionCustomExpression("findNth", args)
      case FunctionCustomExpression(name, _, args) if name.equalsIgnoreCase("strcspn") =>
        FunctionCustomExpression("strcspn", args)
      case FunctionCustomExpression(name, _, args) if name.equalsIgnoreCase("strspn") =>
        FunctionCustomExpression("strspn", args)
      // Anything else, including other node types and unrecognised function names, is returned
      // unchanged.
      case e => e
    }
  }

  /**
   * Produces arg1.like(concat("%", arg2)): the leading "%" lets any text come before arg2.
   */
  private def endsWith(arg1: CustomExpression, arg2: CustomExpression): FunctionOnObjectExpression = {
    val endString = FunctionCustomExpression("concat", Seq(SimpleCustomExpression(Some(StringLiteralCustomTerm("%"))), arg2))
    FunctionOnObjectExpression(arg1, FunctionCustomExpression("like", Seq(endString)))
  }

  /**
   * Mirror of endsWith: the "%" follows arg2, so arg1 must begin with it.
   */
  private def startsWith(arg1: CustomExpression, arg2: CustomExpression): FunctionOnObjectExpression = {
    val startString = FunctionCustomExpression("concat", Seq(arg2, SimpleCustomExpression(Some(StringLiteralCustomTerm("%")))))
    FunctionOnObjectExpression(arg1, FunctionCustomExpression("like", Seq(startString)))
  }

  /**
   * Only visitPost is reported as active: doPre returns false and doPost returns true.
   */
  override def doPre: Boolean = false

  override def doPost: Boolean = true
}
