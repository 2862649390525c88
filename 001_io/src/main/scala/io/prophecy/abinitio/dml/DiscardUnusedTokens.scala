/*
 * Prunes a DML schema token stream before parsing. `apply` runs four passes in order, each
 * returning a shorter sequence. The first drops function definitions, the second `constant`
 * statements, the third newline tokens and the fourth `package` statements. The function, constant
 * and package passes recurse on the tail after each span they cut. A mutable constant map is
 * created in `apply` and passed to the constant and renumbering steps. If anything was removed,
 * the survivors get fresh sequential positions; the result is always a Right.
 */
package io.prophecy.abinitio.dml

import scala.util.parsing.input.OffsetPosition

object DiscardUnusedTokens {

  private def removeFunctionDefinitionTokens(tokens: Seq[SchemaToken]): Seq[SchemaToken] = {
    // Continue until you find END followed by SEMICOLON

    // It assumes BEGIN END, IF, CASE blocks are matched

    val firstIndex = (0 until tokens.length - 1).indexWhere({ curInd =>
      tokens(curInd) == COLON() && tokens(curInd + 1) == COLON()
    })
    val hasDoubleColons = firstIndex >= 0
    if (hasDoubleColons) {
      // Function starts with
      // type_name string:: function_name(parameters) begin

      // Find the last SEMICOLON before ::
      var curInd = firstIndex
      // The cut starts after this semicolon, so the statement before the definition keeps its
      // terminator.
      while (curInd >= 0 && !(tokens(curInd) == SEMICOLON())) {
        curInd -= 1
      }
      val prevContentInd = curInd + 1
      var isBegining = true
      var matchingCounter = 0

      // With no earlier semicolon, curInd is -1 and prevContentInd is 0, so nothing before the
      // definition survives.
      if (curInd < 0) {curInd = 0} // This is the case where function defination is the starting token
      // The scan runs until a BEGIN has been seen and the BEGIN/END count is back to zero. For
      // BEGIN BEGIN END END it stops just past the second END.
      while ((matchingCounter > 0 || isBegining) && curInd < tokens.length) {
        val curToken = tokens(curInd)
        if (curToken == BEGIN()) {
          matchingCounter += 1
          if (matchingCounter == 1) {
            isBegining = false
          }
        } else if (curToken == END()) {
          matchingCounter -= 1
        }

        curInd += 1
      }
      // If the scan reached the end, because there was no BEGIN or the count never returned to
      // zero, everything from the definition's start is dropped.
      if (curInd < tokens.length) {
        if (tokens(curInd) == SEMICOLON()) {
          curInd = curInd + 1
        }

        // Recursing on the tail removes any later definitions too.
        tokens.slice(0, prevContentInd) ++ removeFunctionDefinitionTokens(tokens.slice(curInd, tokens.length))
      } else {
        tokens.slice(0, prevContentInd)
      }
    } else {
      tokens
    }
  }

  /**
   * Rebuilds a literal of the same kind and value; any other literal subclass falls back to the
   * original token.
   */
  private def createNewLiteral(literal: LITERAL, tok: SchemaToken) = {
    literal match {
      case intLiteral: INT_LITERAL         => INT_LITERAL(intLiteral.num)
      case doubleLiteral: DOUBLE_LITERAL   => DOUBLE_LITERAL(doubleLiteral.dub)
      case stringLiteral: STRING_LITERAL   => STRING_LITERAL(stringLiteral.str)
      case _ => tok
    }
  }

  def insertTokensSequenceIndex(
    tokens:           Seq[SchemaToken],
    constantValueMap: scala.collection.mutable.Map[IDENTIFIER, SchemaToken]
  ): Seq[SchemaToken] = {
    var index = 0
    // `index` is bumped before use, so the first token gets offset 1, the second 2, and so on.
    val withOffsetTokens = tokens.map({ tok =>
      index += 1
      // Substitution of constant values is switched off
      val newTok: SchemaToken = tok match {
        case id: IDENTIFIER if false && constantValueMap.contains(id) =>
          createNewLiteral(constantValueMap(id).asInstanceOf[LITERAL], tok)
        case _ => tok
      }
      newTok.setPos(OffsetPosition("", index))
    })
    withOffsetTokens
  }

  /**
   * Keeps the last identifier other than the two keywords and maps it to each following literal;
   * identifiers a, b then literal 5 store b -> 5.
   */
  private def addConstantValueEntry(
    tokens:           Seq[SchemaToken],
    constantValueMap: scala.collection.mutable.Map[IDENTIFIER, SchemaToken]
  ): Unit = {
    var paramName = ""
    tokens.foreach({
      case token: IDENTIFIER if token.str == "constant"  =>
      case token: IDENTIFIER if token.str == "parameter" =>
      case token: EQUALS                                 =>
      case token: IDENTIFIER                             => paramName = token.str
      case token: LITERAL =>
        constantValueMap.put(IDENTIFIER(paramName), token)
      case _ =>
    })
  }

  private def removeConstantStatements(
    prunedTokens:     Seq[SchemaToken],
    constantValueMap: scala.collection.mutable.Map[IDENTIFIER, SchemaToken]
  ): Seq[SchemaToken] = {
    var index = prunedTokens.indexWhere({
      case token: IDENTIFIER if token.str == "constant" => true
      case _                                            => false
    })

    val startPoint = index
    if (index < 0 || index >= prunedTokens.length) {
      prunedTokens
    } else {
      // A `constant` followed by RECORD skips to the matching END, counting nested RECORDs, before
      // looking for the semicolon.
      if (startPoint + 1 < prunedTokens.length && prunedTokens(startPoint + 1).isInstanceOf[RECORD]) {
        var unmatchingRecord = 1
        index = startPoint + 2
        while (index < prunedTokens.length && unmatchingRecord > 0) {
          if (prunedTokens(index).isInstanceOf[RECORD]) {
            unmatchingRecord += 1
          } else if (prunedTokens(index).isInstanceOf[END]) {
            unmatchingRecord -= 1
          }
          index += 1
        }
      }

      // Without a RECORD, the search for the semicolon starts at the `constant` token itself.
      while (index < prunedTokens.length && !(prunedTokens(index) == SEMICOLON())) {
        index += 1
      }

      val endPoint = index

      // Tokens from `constant` through its semicolon are cut. With no semicolon, endPoint equals
      // the length and the tail is empty.
      prunedTokens.slice(0, startPoint) ++ removeConstantStatements(
        prunedTokens.slice(endPoint + 1, prunedTokens.length),
        constantValueMap
      )
    }
  }

  def removeExtraTokens(prunedTokens: Seq[SchemaToken]): Seq[SchemaToken] = prunedTokens.flatMap({
    case token: NEWLINE_STRING => List()
    case token => List(token)
  })

  private def removePackageStatments(tokens: Seq[SchemaToken]): Seq[SchemaToken] = {
    val packageIdx = tokens.indexWhere(_ == PACKAGE())
    if (packageIdx == -1) tokens else {
      // This offset is relative to packageIdx, hence `packageIdx + firstSemiColonAfterPackage + 1`
      // below.
      val firstSemiColonAfterPackage = tokens.slice(packageIdx, tokens.length).indexWhere(_ == SEMICOLON())
      // A `package` with no later semicolon drops everything from it to the end.
      if (firstSemiColonAfterPackage < 0) tokens.slice(0, packageIdx)
      else tokens.slice(0, packageIdx) ++ removePackageStatments(tokens.slice(packageIdx + firstSemiColonAfterPackage + 1, tokens.length))
    }
  }
  def apply(tokens: Seq[SchemaToken]): Either[pSchemaLexerError, List[SchemaToken]] = {
    var prunedTokens = removeFunctionDefinitionTokens(tokens)

    val constantValueMap: scala.collection.mutable.Map[IDENTIFIER, SchemaToken] = scala.collection.mutable.Map()

    prunedTokens = removeConstantStatements(prunedTokens, constantValueMap)
    prunedTokens = removeExtraTokens(prunedTokens)
    prunedTokens = removePackageStatments(prunedTokens)
    // The passes only remove tokens, so equal lengths mean nothing changed and the original order
    // and positions are kept.
    if (tokens.length != prunedTokens.length) {
      val resequencedTokens = insertTokensSequenceIndex(prunedTokens, constantValueMap)
      Right(resequencedTokens.toList)
    } else {
      Right(tokens.toList)
    }
  }

}
