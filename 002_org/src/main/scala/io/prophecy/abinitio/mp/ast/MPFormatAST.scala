/*
 * Gives each MP format AST node an id from a shared global counter starting at 1, which resetId
 * restarts and inheritId overrides.
 */
package io.prophecy.abinitio.mp.ast

import scala.util.parsing.input.Positional

object MPFormatAST {
  protected var id = 0
  protected def getNextId: Int = {
    id += 1
    id
  }

  def resetId() = {
    id = 0
  }
}

trait MPFormatAST extends Positional {
  protected var id: Int = MPFormatAST.getNextId
  def getId: Int = id

  def inheritId(from: MPFormatAST): MPFormatAST = {
    this.id = from.id
    this
  }

}
