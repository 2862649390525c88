/*
 * Stores configuration strings per Spark session, keyed by port and a dotted iterator path such as
 * "1.2". Inside a Tree, each port has a SubgraphNode whose InternalNodes branch on one iterator
 * per level and whose LeafNodes hold configs. The nodes are immutable, so addNode rebuilds the
 * path and swaps in the new Tree while holding the nodeMap lock. getConfig walks one path, and
 * collapse flattens every leaf into a MetaConfigMap.
 */
package org.apache.spark.sql.prophecy.util

import org.apache.spark.sql.SparkSession

import java.util.UUID
import scala.collection.concurrent.TrieMap
import scala.collection.mutable

object IteratorConfigStore {
  // port -> (dotted iterator path -> config)
  type MetaConfigMap = Map[String, Map[String, String]]

  private val sparkSessionToIdMap = new TrieMap[SparkSession, String]()

  sealed trait PortNode {
    /**
     * Yields one (path, config) pair per leaf, where the path joins the iterators of the
     * InternalNodes above that leaf with dots.
     */
    def collectConfigs(currentIterators: List[Int]): List[(String, String)]
  }

  case class LeafNode(config: String) extends PortNode {
    override def collectConfigs(currentIterators: List[Int]): List[(String, String)] = {
      List((currentIterators.mkString("."), config))
    }
  }

  case class InternalNode(iterator: Int, children: List[PortNode]) extends PortNode {
    override def collectConfigs(currentIterators: List[Int]): List[(String, String)] = {
      children.flatMap(_.collectConfigs(currentIterators :+ iterator))
    }

    /**
     * At each level it reuses the first child InternalNode with a matching iterator, or creates
     * one, and moves the updated child to the front. At the end of the list the config is
     * prepended as a LeafNode, so one path can hold several leaves.
     */
    def addChild(iteratorList: List[Int], config: String): InternalNode = {
      iteratorList match {
        case Nil => this.copy(children = LeafNode(config) :: children)
        case head::tail =>
          val updatedChildren = children.find({case x: InternalNode if x.iterator == head => true case _ => false}) match {
            case Some(n: InternalNode) => n.addChild(tail, config) :: children.filterNot(_ == n)
            case _ => InternalNode(head, Nil).addChild(tail, config) :: children
          }
          this.copy(children = updatedChildren)
      }
    }

    /**
     * Any level with no matching InternalNode ends the lookup with None.
     */
    def getConfig(iterators: List[Int]): Option[String] = {
      iterators match {
        // The first leaf among the children is used. Leaves are prepended, so this returns the most
        // recently added leaf.
        case Nil => children.collectFirst {
          case l: LeafNode => l.config
        }
        case head::tail =>
          children.find({case x: InternalNode if x.iterator == head => true case _ => false}) match {
            case Some(n: InternalNode) => n.getConfig(tail)
            case _ => None
          }
      }
    }
  }

  case class SubgraphNode(port: String, children: List[PortNode] = Nil) extends PortNode {
    override def collectConfigs(currentIterators: List[Int]): List[(String, String)] = {
      children.flatMap(_.collectConfigs(currentIterators))
    }

    /**
     * An empty iterator list returns None, so leaves stored directly on the subgraph are never
     * returned by this lookup.
     */
    def getConfig(iteration: String): Option[String] = {
      val iteratorList = extractIterator(iteration)
      iteratorList match {
        case Nil => None
        case head :: tail => children.find({
          case x: InternalNode if x.iterator == head => true
          case _ => false
        }) match {
          case Some(n: InternalNode) => n.getConfig(tail)
          case _ => None
        }
      }
    }

    /**
     * Example: adding "1.2" with "a" to an empty subgraph gives InternalNode(1, [InternalNode(2,
     * [LeafNode("a")])]).
     */
    def addChild(iterators: String, config: String): SubgraphNode = {
      val iteratorList = extractIterator(iterators)
      val updatedChildren = iteratorList match {
        case Nil => LeafNode(config) :: children
        case head::tail =>
          children.find({case x: InternalNode if x.iterator == head => true case _ => false}) match {
            case Some(n: InternalNode) => n.addChild(tail, config) :: children.filterNot(_ == n)
            case _ => InternalNode(head, Nil).addChild(tail, config) :: children
          }
      }
      this.copy(children = updatedChildren)
    }
  }

  case class Tree(subgraphs: List[SubgraphNode] = Nil) {
    def get(port: String): Option[SubgraphNode] = subgraphs.find(_.port == port)

    def addChild(port: String, iterators: String, config: String): Tree = {
      get(port) match {
        case Some(subgraph) =>
          // The old subgraph is removed and its updated copy is appended, so the port written most
          // recently ends up last.
          val updatedSubgraphs = subgraphs.filterNot(_ == subgraph) :+ subgraph.addChild(iterators, config)
          this.copy(subgraphs = updatedSubgraphs)
        case None =>
          this.copy(subgraphs = subgraphs :+ SubgraphNode(port).addChild(iterators, config))
      }
    }

    /**
     * Example: after addChild("out", "1.2", "a") this gives Map("out" -> Map("1.2" -> "a")). Where
     * a path holds several leaves, toMap keeps the last pair collected.
     */
    def collapse(): MetaConfigMap = {
      subgraphs.map(subgraph => (subgraph.port, subgraph.collectConfigs(Nil).toMap)).toMap
    }
  }

  // Parses a dotted iterator path such as "1.2.3" into its integer components
  def extractIterator(iterators: String): List[Int] = {
    // String.split drops trailing empty strings, so "." yields an empty list, while "" or "1..2"
    // gives an empty segment and toInt throws NumberFormatException.
    iterators.split("\\.").map(_.toInt).toList
  }

  val nodeMap: mutable.Map[String, Tree] = mutable.Map.empty

  def addNode(session: SparkSession, port: String, iterators: String, config: String): Unit = {
    // The session id is created outside the lock, but the read-modify-write of the tree is
    // synchronized, so concurrent inserts for one session are not lost.
    val sessionId = sparkSessionToIdMap.getOrElseUpdate(session, UUID.randomUUID().toString)
    nodeMap.synchronized {
      val tree = nodeMap.get(sessionId) match {
        case Some(tree) => tree.addChild(port, iterators, config)
        case None => Tree().addChild(port, iterators, config)
      }
      nodeMap(sessionId) = tree
    }
  }

  def getTree(spark: SparkSession): Option[Tree] = {
    sparkSessionToIdMap.get(spark).flatMap(sessionId => nodeMap.synchronized(nodeMap.get(sessionId)))
  }

  /**
   * Returns None when the session never called addNode, the port is unknown, no iteration is
   * given, or the path reaches no leaf.
   */
  def getConfig(spark: SparkSession, port: String, iterationOpt: Option[String]): Option[String] = {
    getTree(spark).flatMap(_.get(port)).flatMap { subgraph =>
      iterationOpt match {
        case Some(iteration) => subgraph.getConfig(iteration)
        case None => None
      }
    }
  }

}
