/*
 * Parses Alteryx-style formula text into CustomExpression trees with packrat parser combinators,
 * translating operators and conditionals into Spark-like forms along the way.
 * BinaryOperationExpressionParser builds the operator ladder from loosest to tightest binding: or,
 * and, comparison, addition, multiplication, then a single operand in
 * expressionWithoutBinaryOperation. Operands loop back to expression for parenthesised groups,
 * call arguments and conditional branches, so every nested formula re-enters the top of the
 * ladder. Each level is left-associative, so "a - b - c" becomes (a - b) - c.
 */
package io.prophecy.transpiler.ast.alteryx.source.language
import io.prophecy.abinitio.xfr.ast.{BinOpCustomExpression, CustomExpression, FunctionCustomExpression, FunctionOnObjectExpression, IfElseCustomExpression, IntLiteralCustomTerm, LiteralCustomTerm, SimpleCustomExpression, UnOpCustomExpression, VariableCustomTerm}

import scala.util.parsing.input.Positional

/**
 * An operator node holding its two operand expressions.
 */
case class BinaryOperation(op: String, left: BasicExpression, right: BasicExpression) extends BasicExpression
/**
 * Positional so that positioned() can stamp the source location of each matched operator.
 */
case class ComparisonOperator(op: String) extends Positional
case class FunctionCall(name: String, args: List[BasicExpression]) extends BasicExpression
/**
 * Combines the term parsers with the operator ladder; expression is the entry point that callers
 * use.
 */
trait ExpressionParser extends AbstractLanguageParser with TermParser {

  /**
   * Only variable and literal terms are mapped; a variable goes into the second slot and a literal
   * into the first.
   */
  lazy val termExpression: PackratParser[CustomExpression] = positioned(term ^^ {
    case v: VariableCustomTerm => SimpleCustomExpression(None, Some(v))
    case l: LiteralCustomTerm  => SimpleCustomExpression(Some(l), None)
  })

  /**
   * A column name, which may contain spaces, is wrapped as a variable-only expression.
   */
  lazy val colNameExpression: PackratParser[CustomExpression] = positioned(colNameWithWhiteSpace ^^ { t =>
    SimpleCustomExpression(None, Some(t))
  })

  lazy val expression: PackratParser[CustomExpression] = positioned(BinaryOperationExpressionParser.topLevelExpression)

  /**
   * Folds (condition ~ then) pairs from right to left into nested if-else nodes, e.g.
   * [(c1,t1),(c2,t2)] with e gives If(c1, t1, If(c2, t2, e)); an empty list returns lastElse
   * unchanged.
   */
  private def makeElse(conditionsAndThen: List[(CustomExpression ~ CustomExpression)],
                       lastElse:          CustomExpression
  ): CustomExpression =
    if (conditionsAndThen.isEmpty) lastElse
    else
      IfElseCustomExpression(conditionsAndThen.head._1,
                             conditionsAndThen.head._2,
                             makeElse(conditionsAndThen.tail, lastElse)
      )

  /**
   * Maps comparison spellings to Spark operators, e.g. "=" to "==" and "<>" to "!="; anything not
   * listed, such as "<=", passes through as written.
   */
  def convertDSBinOPToSparkBinOP(binOp: String): String =
    binOp match {
      case "="  => "=="
      case "<>" => "!="
      case "EQ" => "=="
      case "GT" => ">"
      case "LE" => "<"
      case "NE" => "!="
      case "GTE" => ">="
      case "LTE" => "<="
      case _    => binOp
    }

  object BinaryOperationExpressionParser {

    /**
     * Whichever spelling is matched, topLevelExpression always emits "||".
     */
    lazy val orOperation
      : Parser[String] = ("(?i)or".r) | ("(?i)\\|\\|".r) //If the parser sees the plain text 'or' or '||', it will replace it with an || in the generated code

    lazy val andOperation = "(?i)and".r

    lazy val notOperation = "(?i)not".r

    lazy val notSymbol = "!".r

    /**
     * Two-character operators are listed before "<" and ">" because alternatives are tried in
     * order and "<" would otherwise match only the first character of "<=" or "<>".
     */
    lazy val comparisonOperation: Parser[ComparisonOperator] = positioned(
      ("=" | "<>" | "<=" | ">=" | "<" | ">" | "!=") ^^ ComparisonOperator
    )

    lazy val additionOperation: Parser[String] = "+" | "-"

    lazy val multiplicationOperation: Parser[String] = "*" | "/"

    lazy val exponentiationOperation = "^"

    /**
     * Loosest level: "a or b and c" parses as a || (b && c) because each side comes from
     * andExpression.
     */
    lazy val topLevelExpression: PackratParser[CustomExpression] = positioned(
      chainl1(andExpression, orOperation ^^ (op => (left: CustomExpression, right: CustomExpression) => BinOpCustomExpression("||", left, right)))
    )

    lazy val andExpression: PackratParser[CustomExpression] = positioned(
      chainl1(comparisonExpression, andOperation ^^ (op => (left: CustomExpression, right: CustomExpression) => BinOpCustomExpression("&&", left, right)))
    )

    /**
     * Comparisons chain left to right, so "a = b = c" becomes (a == b) == c.
     */
    lazy val comparisonExpression: PackratParser[CustomExpression] = positioned(
      chainl1(additionExpression,
        comparisonOperation ^^ (op => (left: CustomExpression, right: CustomExpression) => {
          BinOpCustomExpression(convertDSBinOPToSparkBinOP(op.op), left, right)
        })
      )
    )

    /**
     * Operands come from multiplicationExpression, so "a + b * c" becomes a + (b * c).
     */
    lazy val additionExpression: PackratParser[CustomExpression] = positioned(
      chainl1(multiplicationExpression,
              additionOperation ^^ (op =>
                (left: CustomExpression, right: CustomExpression) => BinOpCustomExpression(op, left, right)
              )
      )
    )

    lazy val multiplicationExpression: PackratParser[CustomExpression] = positioned(
      chainl1(expressionWithoutBinaryOperation,
              multiplicationOperation ^^ (op =>
                (left: CustomExpression, right: CustomExpression) => BinOpCustomExpression(op, left, right)
              )
      )
    )

    // the second argument is the default; the remaining ones are taken as (case, result) pairs
    lazy val switchCaseExpression: PackratParser[CustomExpression] = positioned(("(?i)switch".r) ~ "(" ~ repsep(
      expression,
      ","
    ) ~ ")" ^^ {
      // A call with fewer than two arguments throws on tail.head. Each case is compared with the
      // first argument.
      case _ ~ _ ~ args ~ _ =>
        // The default is the second argument; what follows it is grouped into pairs.
        val expression = args.tail.head
        // sliding(2, 2) yields a one-element final group when an odd number of values follows the
        // default, and that group is dropped by the List(a, b) pattern. Each kept pair becomes
        // (args.head == case, result).
        val matches = args.tail.tail.sliding(2, 2).collect { case List(a, b) => (BinOpCustomExpression("==", args.head, a), b) }.toList
        makeIfElseFromCaseMatch(matches, expression)
    })

    /**
     * Works like makeElse but on plain tuples: Switch(x, d, 1, "a", 2, "b") becomes If(x == 1,
     * "a", If(x == 2, "b", d)).
     */
    private def makeIfElseFromCaseMatch(matches: List[(CustomExpression, CustomExpression)],
                                        default: CustomExpression
    ): CustomExpression = {
      if (!matches.isEmpty)
        IfElseCustomExpression(matches.head._1,
                               matches.head._2,
                               makeIfElseFromCaseMatch(matches.tail, default)
        )
      else default
    }

    /**
     * IIF takes exactly three comma-separated expressions: condition, value when true, value when
     * false.
     */
    lazy val iifExpression: PackratParser[IfElseCustomExpression] = positioned(
      ("(?i)IIF".r) ~ "(" ~ expression ~ "," ~ expression ~ "," ~ expression ~ ")" ^^ {
        case _ ~ _ ~ condition ~ _ ~ ifPart ~ _ ~ elsePart ~ _ =>
          IfElseCustomExpression(condition, ifPart, elsePart)
      }
    )

    lazy val ifElseExpression: PackratParser[IfElseCustomExpression] = positioned(
      (("(?i)IF".r) ~> expression) ~ (("(?i)THEN".r) ~> expression) ~ (("(?i)ELSE".r) ~> expression) ~ ("(?i)ENDIF".r) ^^ {
        case condition ~ thenExpression ~ elseExpression ~ _ =>
          IfElseCustomExpression(condition, thenExpression, elseExpression)
      }
    )

    /**
     * Accepts exactly one ELSEIF branch and nests it as the else part of the outer if.
     */
    lazy val ifElseIfLadderExpression: PackratParser[IfElseCustomExpression] = positioned(
      (("(?i)IF".r) ~> expression) ~ (("(?i)THEN".r) ~> expression) ~ (("(?i)ELSEIF".r) ~> expression) ~ (("(?i)THEN".r) ~> expression) ~ (("(?i)ELSE".r) ~> expression) ~ ("(?i)ENDIF".r) ^^ {
        case condition ~ thenExpression ~ elseIfCondition ~ elseIfBlock ~ elseBlock ~ _ =>
          val internalIfElseExpression = IfElseCustomExpression(elseIfCondition, elseIfBlock, elseBlock)
          IfElseCustomExpression(condition, thenExpression, internalIfElseExpression)
      }
    )

    /**
     * rep accepts zero or more ELSEIF ... THEN pairs, so plain IF/THEN/ELSE/ENDIF also matches
     * here. This is tried first in ifElseCombinedExpression, so the later IF alternatives are used
     * only when this one fails.
     */
    lazy val ifElseIfWithoutMandatoryEndIf: PackratParser[CustomExpression] = positioned(
      (("(?i)IF".r) ~> expression) ~ (("(?i)THEN".r) ~> expression) ~ rep(
        ("(?i)ELSEIF".r) ~> expression ~ (("(?i)THEN".r) ~> expression)
      ) ~ (("(?i)ELSE".r) ~> expression) <~ ("(?i)ENDIF".r) ^^ {
        case ifCondition ~ firstThen ~ elseIfLadder ~ elseExpression =>
          IfElseCustomExpression(ifCondition, firstThen, makeElse(elseIfLadder, elseExpression))
      }
    )

    /**
     * Left-recursive through expression, which relies on packrat memoisation to terminate. "x NOT
     * IN (a, b)" becomes !array_contains(x, a, b), with the list items passed as separate
     * arguments.
     */
    lazy val notInFunction: PackratParser[UnOpCustomExpression] = positioned(
      (expression ~ ("(?i)NOT IN".r) ~ ("(" ~> repsep(expression, ",") <~ ")")) ^^ {
        case variable ~ _ ~ args =>
          UnOpCustomExpression("!", FunctionCustomExpression("array_contains", variable :: args))
      }
    )

    /**
     * Same shape as notInFunction without the negation: "x IN (a, b)" becomes array_contains(x, a,
     * b).
     */
    lazy val inFunction: PackratParser[FunctionCustomExpression] = positioned(
      (expression ~ ("(?i)IN".r) ~ ("(" ~> repsep(expression, ",") <~ ")")) ^^ {
        case variable ~ _ ~ args =>
          FunctionCustomExpression("array_contains", variable :: args)
      }
    )

    /**
     * "x LIKE p" becomes a like call on the object x, with p as its only argument.
     */
    lazy val likeFunction: PackratParser[FunctionOnObjectExpression] = positioned(
      (expression ~ ("(?i)LIKE".r) ~ expression) ^^ {
        case variable ~ _ ~ args =>
          FunctionOnObjectExpression(variable, FunctionCustomExpression("like", List(args)))
      }
    )

    lazy val ifElseCombinedExpression: Parser[CustomExpression] = ifElseIfWithoutMandatoryEndIf | switchCaseExpression | iifExpression | ifElseIfLadderExpression | ifElseExpression

    /**
     * The call name is the name of the parsed variable, e.g. "Trim(a)" becomes
     * FunctionCustomExpression("Trim", List(a)).
     */
    lazy val functionCall: PackratParser[FunctionCustomExpression] =
      simpleVariable ~ ("(" ~> repsep(expression, ",") <~ ")") ^^ {
        case term ~ args => FunctionCustomExpression(term.name, args)
      }

    // "-f(...)" is turned into -1 * f(...), and "-x" into -1 * x; "-5" stays a negative literal
    lazy val functionCallWithMinusSign: Parser[BinOpCustomExpression] =
      ("-" ~ simpleVariable ~ ("(" ~> repsep(expression, ",") <~ ")") ^^ {
        case _ ~ term ~ args =>
          BinOpCustomExpression("*",
            SimpleCustomExpression(Some(IntLiteralCustomTerm(-1))),
            FunctionCustomExpression(term.name, args)
          )
      }) | ("-" ~> not(numericLiteral) ~> termExpression ^^ { exp =>
        BinOpCustomExpression("*", SimpleCustomExpression(Some(IntLiteralCustomTerm(-1))), exp)
      })

    /**
     * Negates a single operand only, so "not a = b" parses as (!a) == b. A negated comparison
     * needs brackets.
     */
    lazy val notExpression: PackratParser[FunctionCustomExpression] =
      ((notOperation | notSymbol) ~ expressionWithoutBinaryOperation) ^^ {
        case _ ~ exp => FunctionCustomExpression("!", List(exp))
      }

    lazy val notExpressionWithBrackets: PackratParser[FunctionCustomExpression] =
      ((notOperation | notSymbol) ~ "(" ~ expression ~ ")") ^^ {
        case _ ~ _ ~ exp ~ _ => FunctionCustomExpression("!", List(exp))
      }

    lazy val rowWithLeadLag: PackratParser[CustomExpression] = positioned(("(?i)ROW".r) ~> termExpression)

    /**
     * Matches text such as "[Row-1:Sales]" and emits leadLag(offset, column); the ROW keyword is
     * case-insensitive.
     */
    lazy val leadLagTermExpression: PackratParser[CustomExpression] =
      positioned(("\\[".r) ~ rowWithLeadLag ~ ":" ~ colNameExpression ~ "]".r ^^ {
        case _ ~ leadLagInteger ~ _ ~ colName ~ _ => FunctionCustomExpression("leadLag", List(leadLagInteger, colName))
      })

    /**
     * Alternatives are tried in order and the first success wins, not the longest. That is why
     * functionCall precedes termExpression, so "f(x)" is read as a call rather than the bare term
     * f.
     */
    lazy val expressionWithoutBinaryOperation: PackratParser[CustomExpression] = positioned(
      notExpression | notExpressionWithBrackets | notInFunction | inFunction | likeFunction | ifElseCombinedExpression | functionCall |
        functionCallWithMinusSign | leadLagTermExpression | termExpression | ("(" ~> expression <~ ")")
    )

  }

}

/**
 * Marker type for expression nodes that carry a source position.
 */
trait BasicExpression extends Positional
