/*
 * Models a workflow as a graph of nodes, which are leaf processes or nested groups, joined by
 * edges between named ports, and works out which nodes and edges feed a given node. The shared
 * trait splits a graph's edges by whether they touch the graph's own boundary ports, and slice
 * walks incoming edges backwards from a target node. WorkflowGroup uses slice in sliceUntil, which
 * recurses into nested groups so that a match deep inside is kept. Its transform and cleanup
 * methods rebuild the nested process maps bottom-up and never mutate a group in place.
 */
package io.prophecy.libs.core.workflow

import play.api.libs.json.JsObject
import io.prophecy.libs.core.code._
import io.prophecy.libs.core.config.ConfigEntry
import org.apache.spark.sql.types.DataType
import com.typesafe.scalalogging.LazyLogging

import collection.mutable

trait HasProcesses {
  val processes: Map[String, WorkflowNode]
}

trait HasConnections {
  val connections: List[WorkflowEdge]
}

trait HasPorts {

  /**
    * Input's and Output's of Graph, empty if graph has no ports
    */
  val ports: NodePorts
}

trait HasProcessesConnectionsPorts
    extends HasProcesses
    with HasConnections
    with HasPorts
    with LazyLogging {

  /**
    * Graph edges separated into 3 groups
    * a.) inToInEdges: input port to input edge
    * b.) outToOutEdges: output port to output edge
    * c.) internalConnections: all other connections inside graph
    */
  lazy val (
    inToInEdges: List[WorkflowEdge],
    outToOutEdges: List[WorkflowEdge],
    internalConnections: List[WorkflowEdge]
  ) = {
    // Evaluated once, on first access, because the val is lazy. The first partition claims edges
    // leaving one of this graph's input ports, so an edge that also ends at an output port lands
    // in inToInEdges, never in outToOutEdges.
    val (inToIn, rest) =
      connections.partition(edge => ports.inputIds.contains(edge.sourcePort))
    val (outToOut, internal) =
      rest.partition(edge => ports.outputIds.contains(edge.targetPort))
    (
      inToIn,
      outToOut,
      internal
    )
  }

  /**
    * Slices the graphs into single sliced graph for `processId`
    */
  protected def slice(
    processId: String
  ): (Map[String, WorkflowNode], List[WorkflowEdge]) = {
    // Worklist of node ids whose upstream edges still need scanning. It is seeded with the target
    // id, or with the id of a direct child group that contains the target.
    val unProcessedNode: mutable.Set[String] = mutable.Set.empty[String]

    // Indexes edges by target id so each step of the walk can find the incoming edges of the
    // current node.
    val connectionsTargetSources: Map[String, List[WorkflowEdge]] =
      connections.groupBy(_.target)
    // Sliced Processes of current graphs
    val slicedProcesses: List[WorkflowNode] = processes.values.toList.map {
      // If process is of type WorkflowProcess check if process id matches
      case process: WorkflowProcess =>
        if (process.id == processId) unProcessedNode += processId
        process
      // in case of WorkflowGroup, process it to get a "sliced" Workflow Group
      case group: WorkflowGroup =>
        if (group.id == processId) {
          // this group is what we are looking for
          unProcessedNode += processId
          group
        } else {
          // Recursing here lets a match nested at any depth mark its enclosing group as a seed and
          // replace that group with its pruned copy.
          val sliced = group.sliceUntil(processId)
          if (sliced.processes.nonEmpty) {
            // we found the process inside this group
            unProcessedNode += group.id
            sliced
          } else {
            // nothing found in this group
            group
          }
        }
    }

    // No node at this level matched, so the slice is empty. sliceUntil relies on this to report
    // "not found".
    if (unProcessedNode.isEmpty) {
      (
        Map.empty[String, WorkflowNode],
        List.empty[WorkflowEdge]
      )
    } else {

      val visitedConnections: mutable.Set[WorkflowEdge] =
        mutable.Set.empty[WorkflowEdge]
      val processedNode: mutable.Set[String] = mutable.Set.empty[String]

      // Backward search: for edges A->B, B->C and C->D, slice("C") visits C, then B, then A, keeps
      // edges A->B and B->C, and drops D. Because processedNode is checked, cycles end, and the
      // order taken from head does not change the result.
      while (unProcessedNode.nonEmpty) {
        val currentNode = unProcessedNode.head

        val incomingConnection = connectionsTargetSources.get(currentNode)
        incomingConnection.foreach(
          _.foreach(
            edge => {
              val source = edge.source
              // The edge is kept even when its source is not enqueued, so edges coming from this
              // graph's input ports remain in the slice.
              visitedConnections += edge
              // Edges from the graph's own input ports lead outside this level, so the walk stops
              // there.
              if (!processedNode.contains(source) && !inToInEdges.contains(
                    edge
                  ))
                unProcessedNode.add(source)
            }
          )
        )
        processedNode.add(currentNode)
        unProcessedNode.remove(currentNode)
      }

      // we are only returning processes we care about
      val filteredProcesses =
        // Nodes never reached upstream of the target are dropped. Ids in processedNode that name
        // no child, such as this graph's own id, match nothing here.
        slicedProcesses.filter(node => processedNode.contains(node.id))

      // Return filtered Process and filter Connections
      (
        filteredProcesses.map(node => node.id -> node).toMap,
        visitedConnections.toList
      )
    }
  }
}

case class WorkflowGraph(
  metainfo:    MetaInfo,
  connections: List[WorkflowEdge],
  processes:   Map[String, WorkflowNode],
  ports:       NodePorts = NodePorts()
) extends HasProcessesConnectionsPorts

case class MetaInfo(
  id:                 String,
  language:           BackEndCodeLanguage,
  fabricId:           String,
  frontEndLanguage:   FrontEndCodeLanguage = CodeLanguage.sql,
  mode:               WorkflowMode         = WorkflowMode.batch,
  sparkConf:          List[ConfigEntry]    = Nil,
  hadoopConf:         List[ConfigEntry]    = Nil,
  isImported:         Boolean              = false,
  interimModeEnabled: Boolean              = true,
  recordsLimit:       RecordsLimit         = RecordsLimit(),
  topLevelPackage:    Option[String]       = None
)

case class RecordsLimit(enabled: Boolean = false, value: Int = 1000)

case class WorkflowEdge(
  id:         String,
  source:     String,
  sourcePort: String,
  target:     String,
  targetPort: String
) {
  /**
   * Renders an edge as "(source, sourcePort) --> (target, targetPort)".
   */
  override def toString(): String =
    s"($source, $sourcePort) --> ($target, $targetPort)"
}

object WorkflowNode

sealed trait WorkflowNode {
  def id:         String
  def component:  String
  def metadata:   NodeMetadata
  def ports:      NodePorts
  def properties: JsObject
}

case class WorkflowProcess(
  id:         String,
  component:  String,
  metadata:   NodeMetadata,
  ports:      NodePorts = NodePorts(),
  properties: JsObject  = JsObject.empty
) extends WorkflowNode

case class WorkflowProcessWithConnections(
  process:  WorkflowNode,
  incoming: List[WorkflowEdge],
  outgoing: List[WorkflowEdge]
)

case class NodeMetadata(
  label:         String,
  slug:          String,
  x:             Double  = 0.0,
  y:             Double  = 0.0,
  phase:         Long    = 0,
  cache:         Boolean = false,
  detailedStats: Boolean = false,
  isImported:    Boolean = false
) {
  def withoutCoordinates(): NodeMetadata =
    // Returns the same instance when both coordinates are already zero, instead of allocating a
    // copy.
    if (x == 0 && y == 0) this else copy(x = 0, y = 0)

  def withoutLabelSlug(): NodeMetadata = copy(label = "", slug = "")

  /**
   * Clears position, label and slug. Every other field is kept.
   */
  def reset(): NodeMetadata = withoutCoordinates().withoutLabelSlug()
}

case class NodePorts(
  inputs:              List[NodePort] = Nil,
  outputs:             List[NodePort] = Nil,
  selectedInputFields: List[String]   = Nil,
  isCustomOutputSchema: Boolean       = false
) {
  /**
   * Only the port ids change; selectedInputFields and isCustomOutputSchema are carried over
   * unchanged.
   */
  def transformIds(fn: String => String): NodePorts = copy(
    inputs  = inputs.map(_.transformIds(fn)),
    outputs = outputs.map(_.transformIds(fn))
  )

  def allIds(): Set[String] = (inputs ++ outputs).map(_.id).toSet

  def inputIds: Set[String]  = inputs.map(_.id).toSet
  def outputIds: Set[String] = outputs.map(_.id).toSet

  def withCleanSchemas: NodePorts = {
    def clean(ports: List[NodePort]) = ports.map(_.copy(schema = None))
    // outputs keep their schemas when the output schema is custom
    copy(
      inputs  = clean(inputs),
      outputs = if (isCustomOutputSchema) outputs else clean(outputs)
    )
  }

  /**
   * The same rename map applies to inputs and outputs. Ports whose id is not a key are left as
   * they are, so Map("in0" -> "in1") renames only a port with id "in0".
   */
  def renameIds(roguePortRenames: Map[String, String]): NodePorts = copy(
    inputs = inputs.map {
      case input if roguePortRenames.contains(input.id) =>
        input.copy(id = roguePortRenames(input.id))
      case port => port
    },
    outputs = outputs.map {
      case output if roguePortRenames.contains(output.id) =>
        output.copy(id = roguePortRenames(output.id))
      case port => port
    }
  )
}

case class NodePort(id: String, slug: String, schema: Option[DataType] = None) {
  def transformIds(fn: String => String): NodePort = copy(id = fn(id))
}

object WorkflowGroup {
  val Subgraph = "Subgraph"
  val component: String = Subgraph
}

case class WorkflowGroup(
  id:          String,
  component:   String                       = WorkflowGroup.component,
  metadata:    NodeMetadata,
  ports:       NodePorts                    = NodePorts(),
  properties:  JsObject                     = JsObject.empty,
  connections: List[WorkflowEdge]           = Nil,
  processes:   Map[String, WorkflowNode] = Map.empty
) extends WorkflowNode
    with HasProcessesConnectionsPorts {

  /**
   * Nested groups are cleaned first. Then this level's edges are checked against this group's
   * ports and its children's ports.
   */
  def withoutZombieEdges(): WorkflowGroup = {
    val newProcesses: Map[String, WorkflowNode] =
      NodeSeqToMap(
        processes.values.map {
          case p: WorkflowProcess => p
          case g: WorkflowGroup   => g.withoutZombieEdges()
        }
      ).asMap
    val validConnections: List[WorkflowEdge] = connections.filter(isEdgeValid)
    copy(
      connections = validConnections,
      processes   = newProcesses
    )
  }

  /**
   * An endpoint equal to the group's own id refers to its boundary: as a source it must be one of
   * the group's input ports, and as a target one of its output ports. Any other endpoint must be a
   * child here that has the named output (for a source) or input (for a target). For example, (g,
   * in0) -> (p, a) is valid only if g has input in0 and child p has input a. An edge to an id that
   * is not a child is invalid.
   */
  def isEdgeValid(edge: WorkflowEdge): Boolean = {
    val sourceValid =
      if (edge.source == id) {
        ports.inputIds
          .contains(edge.sourcePort)
      } else {
        processes
          .get(edge.source)
          .exists(source => source.ports.outputs.map(_.id).toSet.contains(edge.sourcePort))
      }
    val targetValid =
      if (edge.target == id) {
        ports.outputIds.contains(edge.targetPort)
      } else {
        processes
          .get(edge.target)
          .exists(target => target.ports.inputIds.contains(edge.targetPort))
      }
    sourceValid && targetValid
  }

  /**
   * fn reaches a nested group only after that group's own children have been transformed, so the
   * rewrite runs bottom-up. fn is not applied to this group itself.
   */
  def transformNodes(fn: WorkflowNode => WorkflowNode): WorkflowGroup = {
    val newProcesses: Map[String, WorkflowNode] =
      NodeMap(processes).transformNodes {
        case p: WorkflowProcess => fn(p)
        case g: WorkflowGroup   => fn(g.transformNodes(fn))
      }
    copy(
      processes = newProcesses
    )
  }

  /**
   * Only leaf processes are passed to fn. Nested groups are rebuilt around their transformed
   * processes.
   */
  def transformProcesses(fn: WorkflowProcess => WorkflowProcess): WorkflowGroup = {
    val newProcesses: Map[String, WorkflowNode] =
      NodeSeqToMap(
        processes.values.map {
          case p: WorkflowProcess => fn(p)
          case g: WorkflowGroup   => g.transformProcesses(fn)
        }
      ).asMap
    copy(
      processes = newProcesses
    )
  }

  /**
   * Applies fn to every nested group, innermost first, but never to this group.
   */
  def transformGroups(fn: WorkflowGroup => WorkflowGroup): WorkflowGroup = {
    val newProcesses: Map[String, WorkflowNode] =
      NodeSeqToMap(
        processes.values.map {
          case p: WorkflowProcess => p
          case g: WorkflowGroup   => fn(g.transformGroups(fn))
        }
      ).asMap
    copy(
      processes = newProcesses
    )
  }

  /**
   * Depth-first over nested groups. Results follow the iteration order of each processes map, and
   * duplicate values are kept.
   */
  def collectFunction[T](fn: WorkflowProcess => T): List[T] = {
    processes.flatMap {
      case (id, process: WorkflowProcess) => List(fn(process))
      case (id, group: WorkflowGroup)     => group.collectFunction(fn)
    }.toList
  }

  /**
   * The result keeps only the nodes and edges upstream of processId, and it drops all output ports
   * because the group no longer feeds its outputs. If processId is not found, the copy has empty
   * processes, which slice's caller treats as "nothing found".
   */
  def sliceUntil(processId: String): WorkflowGroup = {
    if (processId == id) {
      // No need to process anything
      this
    } else {
      val (slicedProcesses, slicedConnections) = slice(processId)
      // When slicing removes nothing, the same instance is returned rather than a copy with its
      // outputs cleared.
      if (slicedProcesses == processes && slicedConnections == connections)
        this
      else
        copy(
          ports       = ports.copy(outputs = Nil),
          connections = slicedConnections,
          processes   = slicedProcesses
        )
    }
  }
}
