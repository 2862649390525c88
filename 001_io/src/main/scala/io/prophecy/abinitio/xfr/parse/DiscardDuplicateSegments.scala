/*
 * Cleans a lexed token stream before parsing: adjacent commas are collapsed, and when more than
 * 100000 tokens remain, repeated constant record definitions sharing an identifier are dropped.
 * apply runs removeUnusedTokens first and passes its result to removeConstantStatements only when
 * it is that large. It renumbers token positions only when pruning shortened the list, and every
 * path returns Right.
 */
package io.prophecy.abinitio.xfr.parse

import scala.collection.mutable
import scala.collection.mutable.ListBuffer
import scala.util.Right
import scala.util.parsing.input.{OffsetPosition, Position}

object DiscardDuplicateSegments {

  def removeConstantStatements(_prunedTokens: Seq[CustomToken]): Seq[CustomToken] = {
    var index = 0

    val returnTokens = ListBuffer[CustomToken]()

    // Identifiers of constant segments already emitted; the first definition of a name is kept and
    // later ones with the same name are dropped.
    val existingConstantSegmentSet: mutable.Set[String] = mutable.Set()

    val prunedTokens = _prunedTokens.toArray

    val length = prunedTokens.length

    while (index < length) {

      if (
        prunedTokens(index).isInstanceOf[CONSTANT] && index + 1 < length && prunedTokens(
          index + 1
        ).isInstanceOf[RECORD]
      ) {
        // Constant segment: CONSTANT RECORD ... identifier EQUAL OBRACK RECORD or VECTOR ... CBRACK SEMICOLON

        var innerIndex = index + 2

        var emit = true

        // move innerIndex till we find an EQUAL token
        while (innerIndex < length && !prunedTokens(innerIndex).isInstanceOf[EQUAL]) innerIndex += 1

        // If no EQUAL is found, innerIndex equals length, so the slice below copies the rest of
        // the input and the outer loop ends.
        if (
          innerIndex < length && prunedTokens(innerIndex).isInstanceOf[EQUAL]
        ) { // Found EQUAL token

          // Found identifier token
          val identifier = if (innerIndex > 0 && prunedTokens(innerIndex - 1).isInstanceOf[IDENTIFIER]) {
            prunedTokens(innerIndex - 1).asInstanceOf[IDENTIFIER].str
          } else {
            ""
          }

          // Deduplication applies only to the shape identifier EQUAL OBRACK then RECORD or VECTOR,
          // ending in CBRACK SEMICOLON; any other shape is still emitted up to the token where the
          // search stopped.
          if (
            identifier.nonEmpty && innerIndex + 2 < length &&
            (prunedTokens(innerIndex + 1).isInstanceOf[OBRACK]) && (prunedTokens(innerIndex + 2).isInstanceOf[RECORD] ||
              prunedTokens(innerIndex + 2).isInstanceOf[VECTOR])
          ) {

            // Move till we find a semicolon
            while (innerIndex < length && !prunedTokens(innerIndex).isInstanceOf[SEMICOLON]) innerIndex += 1

            if (innerIndex < length && prunedTokens(innerIndex).isInstanceOf[SEMICOLON]) { // Found semicolon
              if (prunedTokens(innerIndex - 1).isInstanceOf[CBRACK]) { // Look ahead 1

                if (existingConstantSegmentSet.contains(identifier)) {
                  emit = false
                } else {
                  existingConstantSegmentSet += identifier
                }

              }
            }
          }
        }

        if (emit) {
          returnTokens ++= prunedTokens.slice(index, innerIndex + 1)
        }

        index = innerIndex + 1

      } else {
        returnTokens += prunedTokens(index)
        index += 1
      }
    }
    returnTokens.toList
  }

  /**
   * Numbers tokens 1, 2, 3 and onward in sequence order with an empty source name, so positions
   * follow the pruned order.
   */
  def insertTokensSequenceIndex(tokens: Seq[CustomToken]) = {
    var index = 0
    tokens.map { tok =>
      index += 1
      tok.setPos(OffsetPosition("", index).asInstanceOf[Position]).asInstanceOf[CustomToken]
    }
  }

  def apply(_input: Seq[CustomToken]): Either[CustomLexerError, List[CustomToken]] = {
    val input = removeUnusedTokens(_input)
    val len   = input.length
    if (len > 100000) {
      val prunedTokens = removeConstantStatements(input)
      if (len != prunedTokens.length) { // Implies at least 1 segment was removed due to deduplication
        val resequencedTokens = insertTokensSequenceIndex(prunedTokens)
        Right(resequencedTokens.toList)
      } else Right(input)
    } else Right(input)
  }

  /**
   * Collapses runs of adjacent COMMA tokens by emitting nothing for a COMMA COMMA window except
   * the last; the last window emits both tokens, or only the second if both are commas. Example: A
   * , , B gives windows (A ,) (, ,) (, B), emitting A, nothing, then , B, so A , B. Inputs of zero
   * or one token are returned as they are.
   */
  def removeUnusedTokens(input: Seq[CustomToken]) =
    if (input.length > 1) {
      val result = ListBuffer[CustomToken]()
      val iter   = input.sliding(2)
      while (iter.hasNext) {
        iter.next().toList match {
          case (_: COMMA) :: (y: COMMA) :: Nil =>
            if (!iter.hasNext) result += y
          case x :: (y: CustomToken) :: Nil if !iter.hasNext =>
            result += x
            result += y
          case x :: (y: CustomToken) :: Nil =>
            result += x
        }
      }

      result.toList
    } else input.toList

}
