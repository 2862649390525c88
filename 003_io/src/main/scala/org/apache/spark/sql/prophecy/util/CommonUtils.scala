/*
 * Shared helpers for a Spark job runtime: Map aliases, JSON rendering, whitespace trimming and
 * truncation, Spark-conf test switches, and a close-always resource wrapper.
 * PipelineCodeFromClassPath walks the class-loader chain for jar paths and opens each jar as a
 * zip. It streams a named JSON entry through a Jackson parser to match a dotted key against a
 * value, then returns either that jar's path or a map of its non-class entries read as text.
 * WorkflowParsing decodes a workflow graph with play-json Reads, flattens nested groups, and
 * traces each port through subgraph boundaries to build per-node GemProgress records. Two
 * OutputStream classes either capture written text as buffered entries or copy every write to
 * several streams.
 */
package org.apache.spark.sql.prophecy.util

import com.typesafe.scalalogging.LazyLogging
import org.apache.spark.sql.MetricsCollector
import org.apache.spark.sql.SparkSession
import play.api.libs.json.{Json, Reads, Writes}

import java.io.OutputStream
import scala.util.control.NonFatal

object CommonUtils extends LazyLogging {

  /**
    * Alias for a mutable Map
    */
  type MMap[K, V] = scala.collection.mutable.Map[K, V]

  /**
    * Alias for an immutable Map
    */
  type IMap[K, V] = scala.collection.immutable.Map[K, V]

  /**
    * Returns an empty mutable Map
    */
  def emptyMMap[K, V]: MMap[K, V] = scala.collection.mutable.Map.empty[K, V]

  /**
    * Returns an empty immutable Map
    */
  def emptyIMap[K, V]: IMap[K, V] = scala.collection.immutable.Map.empty[K, V]

  /**
    * Returns the String representation of json
    */
  def toJsonString[T](in: T)(implicit toJson: Writes[T]): String =
    // Encodes through the implicit Writes into a JsValue and renders it as compact JSON text, with
    // no pretty-printing.
    Json.toJson[T](in).toString()

  /**
    * Returns true if the string is empty or contains only whitespace characters
    */
  def isBlank(str: String): Boolean = str.trim.isEmpty

  /**
    * Returns true if the string is empty or contains only whitespace characters
    */
  def isBlank2(str: String): Boolean = str.isEmpty || lTrim(str).isEmpty

  /**
    * Returns a new String with leading whitespace characters trimmed
    * Example:
    * lTrim("  Hello  ") -> "Hello  "
    */
  def lTrim(str: String): String = {
    import org.apache.commons.lang3.StringUtils
    // Unlike String.trim in isBlank, which drops every char up to U+0020, this strips by
    // Character.isWhitespace, so the two blank checks can disagree on control or Unicode space
    // characters.
    StringUtils.stripStart(str, null) // null for white space characters
  }

  /**
    * Returns a new String with trailing whitespace characters trimmed
    * Example:
    * rTrim("  Hello  ") -> "  Hello"
    */
  def rTrim(str: String): String = {
    import org.apache.commons.lang3.StringUtils
    StringUtils.stripEnd(str, null) // null for white space characters
  }

  /**
    * Returns a truncated string if the string is larger than given number of characters
    * Example:
    * truncate("Hello World", 6) -> "Hel...truncated...rld"
    */
  def truncate(str: String, truncateAt: Int = 192, addNewLine: Boolean = false): String = {
    // The kept characters total exactly truncateAt, and the marker is added on top. For
    // truncate("Hello World", 6), length 11 > 6, so the head is substring(0, 6 - 3) = "Hel" and
    // the tail is substring(11 - 3, 11) = "rld". An odd limit favours the head: 7 keeps 4 + 3. A
    // limit of 0 on a non-empty string leaves only the marker.
    val strLength = str.length
    if (strLength > truncateAt) {
      // With addNewLine the marker becomes "\n...\n...truncated...\n...\n", so it stands on its
      // own lines in multi-line logs.
      val newLineSeparator = if (addNewLine) "\n...\n" else ""
      val sep              = s"${newLineSeparator}...truncated...$newLineSeparator"
      str.substring(0, truncateAt - truncateAt / 2) + sep + str.substring(strLength - truncateAt / 2, strLength)
    } else str
  }

  /**
    * Returns current unix timestamp in milli seconds
    */
  def now: Long = System.currentTimeMillis()

  /**
    * If set, allows offloading/listener to be enabled for testing
    */
  def shouldOffloadInTestEnv(spark: SparkSession): Boolean =
    // Only the presence of the key is tested, so any value, even "false", turns the switch on.
    spark.conf.getOption(MetricsCollector.SparkConfOffloadForTestEnabled).isDefined

  /**
    * If set, allows test listener to be enabled for testing
    */
  def isTestListenerEnabled(spark: SparkSession): Boolean =
    // As above, presence alone enables it, whatever value is set.
    spark.conf.getOption(MetricsCollector.SparkConfTestListenerEnabled).isDefined

  /**
    * Like try-with-resources in Java, ensures the objects are closed irrespective of outcome
    * example: //usingResource(openConnection) { conn =>
    * // ...
    * // do something with connection
    * // ...
    * }
    */
  def usingResource[R <: AutoCloseable, T](resource: => R)(f: R => T): T = {
    // Records whether acquisition succeeded. The catch uses it to tell opening failures from usage
    // failures, and the finally uses it to close only a resource that was actually opened.
    var res: Option[R] = None
    try {
      // The by-name resource is evaluated here, inside the try, so an exception thrown while
      // opening is caught and wrapped rather than escaping raw.
      res = Some(resource)
      f(res.get)
    } catch {
      // Only NonFatal throwables are wrapped; VirtualMachineError, InterruptedException,
      // LinkageError and control throwables pass through unchanged. Either wrapper keeps the
      // original as its cause.
      case NonFatal(e) =>
        if (res.isEmpty) throw new Exception(s"Failed to open resource", e)
        else throw new Exception(s"Error occurred while using the resource", e)
    } finally
      // Close runs after success and after the wrapped rethrow alike. Any NonFatal error from
      // close is swallowed, so it never replaces the result or the error already in flight.
      if (res.isDefined) {
        try res.get.close()
        catch {
          case NonFatal(_) => // ignore
        }
      }
  }

  /**
    * Helper object to read artifacts from class path
    */
  object PipelineCodeFromClassPath {
    import scala.collection.JavaConverters._
    import scala.io.{Codec, Source}
    import java.util.jar._
    import java.util.zip.ZipFile

    /**
     * Implicit codec picked up by every Source.fromInputStream call below when entry bytes are
     * decoded into strings.
     */
    implicit val codec: Codec = Codec(java.nio.charset.StandardCharsets.UTF_8)

    // scala.io.Codec keeps these actions as mutable settings on this instance, so undecodable or
    // unmappable bytes in an entry become replacement characters instead of failing the read.
    codec.onMalformedInput(java.nio.charset.CodingErrorAction.REPLACE)
    codec.onUnmappableCharacter(java.nio.charset.CodingErrorAction.REPLACE)

    /**
     * Computed once, on first access, from the context class loader of whichever thread touches it
     * first; calls without an explicit loader reuse this array.
     */
    lazy val jarPaths: Array[String] =
      getJarPaths()

    @scala.annotation.tailrec
    final def getJarPaths(classLoader: ClassLoader = Thread.currentThread().getContextClassLoader,
                          soFar: Array[String] = Array.empty[String]
    ): Array[String] =
      // Recurses up the parent chain until a null parent. Only URLClassLoaders contribute paths,
      // and child-loader jars come before their parents'. Duplicate paths are kept here and
      // removed later by toSet.
      classLoader match {
        case null => soFar
        case urlCl: java.net.URLClassLoader =>
          val jars = urlCl.getURLs.collect {
            // Non-jar URLs such as class directories are skipped. Paths.get(url.toURI) turns the
            // file URL into a filesystem path string.
            case url if url.getFile.endsWith(".jar") => java.nio.file.Paths.get(url.toURI).toString
          }
          getJarPaths(classLoader.getParent, soFar ++ jars)
        case _ =>
          getJarPaths(classLoader.getParent, soFar)
      }

    /**
     * Moves forward through the token stream and advances depth each time the next dotted part
     * appears as a field name. For "metainfo.uri" it finds "metainfo", then any later field "uri",
     * then compares that field's value. Nesting itself is not checked, only the order of the
     * names.
     */
    private def navigateToKey(jsonParser: com.fasterxml.jackson.core.JsonParser,
                              desiredKey: String,
                              desiredValue: String
    ): Boolean = {
      val keyParts = desiredKey.split("\\.")
      @scala.annotation.tailrec
      def inner(depth: Int): Boolean =
        // End of input before every part is matched means no match.
        if (jsonParser.nextToken() == null) false
        else if (jsonParser.getCurrentToken == com.fasterxml.jackson.core.JsonToken.FIELD_NAME && jsonParser.getCurrentName == keyParts(
                   depth
                 )) {
          if (depth == keyParts.length - 1) {
            // After the last key part, a non-string value or different text gives false
            // immediately, without searching any later occurrences.
            jsonParser.nextToken() == com.fasterxml.jackson.core.JsonToken.VALUE_STRING && jsonParser.getText == desiredValue
          } else {
            inner(depth + 1)
          }
        } else {
          inner(depth)
        }
      inner(0);
    }

    /**
     * An entry matches when its path merely contains the file name, so the file nested in any
     * directory counts. Parse errors are wrapped by usingResource, caught by the Try in
     * getPackageResource, logged, and become false through getOrElse, as do unreadable jars.
     */
    private def isPipelineJar(jarPath: String,
                              pipelineUri: String,
                              pipelineJsonFile: String = "workflow.latest.json",
                              pipelineJsonUriKey: String = "metainfo.uri"
    ): Boolean =
      getPackageResource(jarPath) { jar =>
        // The Java enumeration is materialized to a List so it can be filtered and walked again.
        val jarContent = jar.entries().asScala.toList
        jarContent
          .filter(_.getName.contains(pipelineJsonFile))
          .exists { entry =>
            usingResource(jar.getInputStream(entry)) { stream =>
              navigateToKey(
                new com.fasterxml.jackson.core.JsonFactory().createParser(stream),
                pipelineJsonUriKey,
                pipelineUri
              )
            }
          }
      }.getOrElse(false)

    /**
     * Applies the same key test as isPipelineJar, then reads every non-directory, non-.class entry
     * as text keyed by entry name. The nested Option from getPackageResource is flattened, so both
     * "jar unreadable" and "no match" give None.
     */
    private def findJsonInJar(jarPath: String,
                              desiredFile: String,
                              desiredKey: String,
                              desiredValue: String
    ): Option[io.prophecy.libs.core.RecursiveDirectoryContent] =
      getPackageResource(jarPath) { jar =>
        val entries = jar.entries().asScala.toList
        if (entries
              .filter(_.getName.contains(desiredFile))
              .exists { entry =>
                usingResource(jar.getInputStream(entry)) { stream =>
                  navigateToKey(
                    new com.fasterxml.jackson.core.JsonFactory().createParser(stream),
                    desiredKey,
                    desiredValue
                  )
                }
              }) {
          Some(
            entries
              .filter(!_.getName.endsWith(".class"))
              .foldLeft(Map.empty[String, String]) { (acc, entry) =>
                if (!entry.isDirectory) {
                  // Entries are folded in zip order, so a later entry with an identical name
                  // replaces the earlier text.
                  acc + (entry.getName -> usingResource(jar.getInputStream(entry)) { stream =>
                    Source.fromInputStream(stream).mkString
                  })
                } else acc
              }
          )
        } else None
      }.flatten

    /**
      * Looks into all the jars in the classpath and finds the one whose workflow.latest.json has
      * metainfo.uri equal to the given pipeline uri
      */
    def pipelineJarPath(pipelineUri: String, classLoader: Option[ClassLoader] = None): Option[String] = {
      // An explicit loader bypasses the cached jarPaths and rescans that loader's chain on every
      // call.
      val jarPathsToTraverse = if (classLoader.isDefined) {
        getJarPaths(classLoader.get)
      } else jarPaths
      // toSet removes duplicate paths but loses classpath order, so when several jars match, which
      // one find returns is not determined by classpath position.
      jarPathsToTraverse.toSet.find(jarPath => isPipelineJar(jarPath, pipelineUri))
    }

    /**
     * Opens the path as a JarFile when it ends in ".jar", otherwise as a ZipFile, and closes it
     * through usingResource after f. Any NonFatal failure while opening or inside f is logged and
     * turned into None.
     */
    def getPackageResource[T](packagePath: String)(f: ZipFile => T): Option[T] =
      scala.util
        .Try(if (packagePath.endsWith(".jar")) new JarFile(packagePath) else new ZipFile(packagePath))
        .map { zip =>
          usingResource(zip)(f)
        } match {
        case scala.util.Failure(exception) =>
          logger.error(s"Couldn't read package file $packagePath", exception)
          None
        case scala.util.Success(value) => Some(value)
      }

    /**
     * Same content extraction as findJsonInJar but with no key check: every non-directory,
     * non-.class entry becomes name -> UTF-8 text.
     */
    def readPackage(packagePath: String): Option[io.prophecy.libs.core.RecursiveDirectoryContent] =
      getPackageResource(packagePath) { jar =>
        val entries = jar.entries().asScala.toList
        entries
          .filter(!_.getName.endsWith(".class"))
          .foldLeft(Map.empty[String, String]) { (acc, entry) =>
            if (!entry.isDirectory) {
              acc + (entry.getName -> usingResource(jar.getInputStream(entry)) { stream =>
                Source.fromInputStream(stream).mkString
              })
            } else acc
          }
      }

    /**
      * Looks into all the jars in the classpath and returns the non-class contents of the one whose
      * workflow.latest.json has metainfo.uri equal to the given pipeline uri
      */
    def findCurrentPipelineJsonInPath(pipelineUri: String,
                                      classLoader: Option[ClassLoader] = None
    ): Option[io.prophecy.libs.core.RecursiveDirectoryContent] = {
      val jarPathsToTraverse = if (classLoader.isDefined) {
        getJarPaths(classLoader.get)
      } else jarPaths
      // The strict Set flatMap reads the full contents of every matching jar before headOption
      // keeps one arbitrary result.
      jarPathsToTraverse.toSet[String]
        .flatMap(path => findJsonInJar(path, "workflow.latest.json", "metainfo.uri", pipelineUri))
        .headOption
    }

  }

  object WorkflowParsing {

    sealed trait HasConnections {
      val connections: List[WorkflowEdge]
    }

    sealed trait HasProcesses {
      val processes: Map[String, WorkflowNode]
    }

    sealed trait HasPorts {
      val ports: NodePorts
    }

    sealed trait HasProcessesConnectionsPorts extends HasProcesses with HasConnections with HasPorts

    case class WorkflowGraph(processes: Map[String, WorkflowNode],
                             connections: List[WorkflowEdge] = Nil,
                             ports: NodePorts
    ) extends HasProcessesConnectionsPorts

    object WorkflowGraph {
      implicit val reads: Reads[WorkflowGraph] = Json.reads[WorkflowGraph]
    }

    sealed trait WorkflowNode {
      val id: String
      val component: String
      val metadata: NodeMetadata
      val ports: NodePorts
    }

    object WorkflowNode {
      implicit val reads: Reads[WorkflowNode] = WorkflowNodeFormat
    }

    /**
     * Decides the node shape before decoding. A component equal, ignoring case, to
     * Subgraph.componentName, or an object holding both "processes" and "connections" keys,
     * decodes as a WorkflowGroup; anything else decodes as a WorkflowProcess. A missing or
     * non-string "component" makes .as throw a JsResultException instead of returning a JsError.
     */
    object WorkflowNodeFormat extends Reads[WorkflowNode] {
      /**
       * Lazy, so each macro reader is built on first decode. The group reader needs
       * Reads[WorkflowNode] for its nested processes map, which resolves back to this object.
       */
      implicit lazy val workflowProcessFormat: Reads[WorkflowProcess] = Json.reads[WorkflowProcess]
      implicit lazy val workflowGroupFormat: Reads[WorkflowGroup]     = Json.reads[WorkflowGroup]

      override def reads(json: play.api.libs.json.JsValue): play.api.libs.json.JsResult[WorkflowNode] =
        if ((json \ "component").as[String].equalsIgnoreCase(org.apache.spark.sql.event.metadata.Subgraph.componentName))
          workflowGroupFormat.reads(json)
        else if (json.asOpt[play.api.libs.json.JsObject].map(_.keys).exists(f => f.contains("processes") && f.contains("connections")))
          workflowGroupFormat.reads(json)
        else
          workflowProcessFormat.reads(json)
    }

    case class WorkflowProcess(id: String, component: String, metadata: NodeMetadata, ports: NodePorts) extends WorkflowNode

    object WorkflowProcess {
      implicit val reads: Reads[WorkflowProcess] = Json.reads[WorkflowProcess]
    }

    case class WorkflowGroup(id: String,
                             component: String,
                             metadata: NodeMetadata,
                             processes: Map[String, WorkflowNode],
                             connections: List[WorkflowEdge],
                             ports: NodePorts
    ) extends HasProcessesConnectionsPorts
        with WorkflowNode

    object WorkflowGroup {
      implicit val reads: Reads[WorkflowGroup] = Json.reads[WorkflowGroup]
    }

    case class NodeMetadata(label: String, slug: String)

    object NodeMetadata {
      implicit val reads: Reads[NodeMetadata] = Json.reads[NodeMetadata]
    }

    case class NodePorts(inputs: List[NodePort] = Nil, outputs: List[NodePort] = Nil)

    object NodePorts {
      implicit val reads: Reads[NodePorts] = Json.reads[NodePorts]
    }

    case class NodePort(id: String, slug: String)

    object NodePort {
      implicit val reads: Reads[NodePort] = Json.reads[NodePort]
    }

    case class WorkflowEdge(id: String, source: String, sourcePort: String, target: String, targetPort: String)

    object WorkflowEdge {
      implicit val reads: Reads[WorkflowEdge] = Json.reads[WorkflowEdge]
    }

    /**
     * Collects edges at every group depth: this level's connections followed by those found
     * recursively inside each WorkflowGroup child.
     */
    private def allConnections(graph: HasProcessesConnectionsPorts): List[WorkflowEdge] = {
      val currentConnections = graph.connections
      val internalConnections = graph.processes.flatMap {
        case (_, group: WorkflowGroup) => allConnections(group)
        case _                         => Nil
      }
      currentConnections ++ internalConnections
    }

    /**
     * Flattens nested nodes into one map keyed by process id, so each group appears alongside its
     * own children. If an id repeats across levels, the deeper entry wins because internal entries
     * are appended last.
     */
    def allProcesses(graph: HasProcessesConnectionsPorts): Map[String, WorkflowNode] = {
      val currentProcesses = graph.processes
      val internalProcesses = graph.processes.flatMap {
        case (processId, group: WorkflowGroup) => allProcesses(group) ++ Map(processId -> group)
        case _                                 => Nil
      }
      currentProcesses ++ internalProcesses
    }

    def extractProcessToGemMap(graph: WorkflowGraph): Map[String, org.apache.spark.sql.executionmetrics.InMemoryStore.GemProgress] = {
      import org.apache.spark.sql.event.metadata.Subgraph
      import org.apache.spark.sql.executionmetrics.InMemoryStore.GemEdge

      // Slugs are dotted by nesting, so a child "c" inside group "g" is "g.c". The swap gives
      // process id -> qualified slug.
      val slugToProcessMap               = extractSlugToProcessMapping(graph.processes)
      val processToSlugMap               = slugToProcessMap.map(_.swap)
      val processes                      = allProcesses(graph)
      val connections                    = allConnections(graph)
      // An input port is expected to have a single incoming edge; if several target the same port,
      // the last one in the list wins.
      val targetPortToConnectionMap      = connections.map(c => c.targetPort -> c).toMap
      // An output port can feed several edges, so they are grouped into a list per source port id.
      val sourcePortToConnectionMultiMap = connections.groupBy(_.sourcePort)

      // Follows each edge out of a port and, when the target is a Subgraph node, keeps going from
      // the port it entered. For A.out -> G.in1 with an edge inside G from in1 to B.in, the result
      // is (B, B.in). Note that the comparison here is case-sensitive.
      def fetchOutputDetails(outPort: String): List[(String, String)] = {

        val connections            = sourcePortToConnectionMultiMap.get(outPort).toList.flatten
        val targetConnectionToNode = connections.map(c => c -> processes.get(c.target)).toMap
        targetConnectionToNode.toList.flatMap {
          case (connection, Some(node)) if node.component == Subgraph.componentName =>
            fetchOutputDetails(outPort = connection.targetPort)
          case (connection, _)                                                      =>
            List(connection.target -> connection.targetPort)
        }.toList
      }

      // Walks upstream the same way, passing back through subgraph ports to the real producing
      // process. It returns (None, None) when no edge targets the port.
      def fetchInputDetails(inPort: String): (Option[String], Option[String]) = {
        val connection = targetPortToConnectionMap.get(inPort)
        val sourceNode = connection.flatMap(c => processes.get(c.source))
        sourceNode.map(_.component) match {
          case Some(Subgraph.componentName) =>
            // The connection is defined here because the source node was found through it.
            fetchInputDetails(inPort = connection.get.sourcePort)
          case _                            =>
            (connection.map(_.source), connection.map(_.sourcePort))
        }
      }

      val gemProcess: List[(String, org.apache.spark.sql.executionmetrics.InMemoryStore.GemProgress)] = processes.toList.flatMap {
        case (_, currentProcess) =>
          // Prefers the dotted, qualified slug and falls back to the node's own slug when its id
          // is missing from the mapping.
          val gemName = processToSlugMap.getOrElse(currentProcess.id, currentProcess.metadata.slug)
          val outPorts = currentProcess.ports.outputs.map(_.slug)
          val inPorts = currentProcess.ports.inputs.map(_.slug)
          val inputProcessDetails = currentProcess.ports.inputs.map { p =>
            val (inputProcess, sourcePortId) = fetchInputDetails(p.id)
            (inputProcess, sourcePortId, p.slug)
          }
          val outputProcessDetails = currentProcess.ports.outputs.flatMap { p =>
            fetchOutputDetails(p.id).map { case (outputProcess, targetPortId) =>
              (outputProcess, p.slug, targetPortId)
            }
          }
          val inputGemEdges = inputProcessDetails.collect { case (processIdOpt, fromPortIdOpt, toPortSlug) =>
            val gemName      = processIdOpt.flatMap(processToSlugMap.get)
            val inputProcess = processIdOpt.flatMap(processes.get)
            // Translates the upstream output port id into that process's port slug. The result is
            // None if the source process is unknown or has no output with that id.
            val fromPortSlug = fromPortIdOpt.flatMap(portId => inputProcess.flatMap(_.ports.outputs.find(_.id == portId).map(_.slug)))
            GemEdge(gemName, fromPortSlug, Some(toPortSlug))
          }
          val outputGemEdges = outputProcessDetails.collect { case (processId, fromPortSlug, toPortId) =>
            val gemName       = processToSlugMap.get(processId)
            val outputProcess = processes.get(processId)
            // Mirrors the input side, mapping the downstream port id to the target process's input
            // port slug.
            val toPortSlug    = outputProcess.flatMap(_.ports.inputs.find(_.id == toPortId).map(_.slug))
            GemEdge(gemName, Some(fromPortSlug), toPortSlug)
          }
          // Each record carries the gem name, id, component, resolved edges and port slugs; the
          // seven trailing fields are left as None here.
          List(
            currentProcess.id -> org.apache.spark.sql.executionmetrics.InMemoryStore.GemProgress(gemName,
              currentProcess.id,
              currentProcess.component,
              inputGemEdges,
              outputGemEdges,
              inPorts,
              outPorts,
              None,
              None,
              None,
              None,
              None,
              None,
              None
            )
          )

      }
      // Keys are the process ids from allProcesses, which are already unique as map keys, so toMap
      // drops nothing.
      gemProcess.toMap
    }

    def extractSlugToProcessMappingFromFile(workflowContent: String): Map[String, String] = {
      // Json.parse throws on malformed text, and .as throws a JsResultException when the structure
      // does not fit WorkflowGraph.
      val graph = play.api.libs.json.Json.parse(workflowContent).as[WorkflowGraph]
      extractSlugToProcessMapping(graph.processes)
    }

    /**
     * Builds dotted slug paths from the prefix. A group contributes its own entry plus its
     * children's, for example "g" -> groupId and "g.c" -> childId. A repeated slug path keeps the
     * last node visited.
     */
    def extractSlugToProcessMapping(processes: Map[String, WorkflowNode], prefix: String = ""): Map[String, String] =
      processes.flatMap {
        case (_, node) =>
          val currentSlug = if (prefix.isEmpty) node.metadata.slug else s"$prefix.${node.metadata.slug}"

          node match {
            case group: WorkflowGroup =>
              extractSlugToProcessMapping(group.processes, currentSlug) + (currentSlug -> node.id)

            case _ =>
              Map(currentSlug -> node.id)
          }
      }
  }

  /**
   * Each non-blank write call becomes one buffered entry, after stripping a single trailing line
   * terminator.
   */
  class ProphecyTimestampedOutputStream() extends OutputStream {
    private val outputBuffer =
      scala.collection.mutable.ListBuffer[org.apache.spark.sql.executionmetrics.InMemoryStore.TimestampedOutput]()

    override def write(b: Int): Unit = {
      // Decodes the single byte alone, so every non-whitespace byte becomes its own entry. The
      // bytes of a multi-byte character are decoded separately.
      val content = new String(Array(b.toByte), "UTF-8").stripLineEnd
      if (isBlank(content)) {
        // Skip whitespaces
        return
      }
      outputBuffer += org.apache.spark.sql.executionmetrics.InMemoryStore.TimestampedOutput(content)
    }

    override def write(b: Array[Byte], off: Int, len: Int): Unit = {
      // Decodes with the platform default charset. Chunks left blank after stripping, such as a
      // lone "\n" from a separate newline write, are dropped.
      val content = new String(b, off, len).stripLineEnd
      if (isBlank(content)) {
        // Skip whitespaces
        return
      }
      outputBuffer += org.apache.spark.sql.executionmetrics.InMemoryStore.TimestampedOutput(content)
    }

    /**
     * Returns an immutable snapshot; later writes do not change a list already returned.
     */
    def bufferedContent: List[org.apache.spark.sql.executionmetrics.InMemoryStore.TimestampedOutput] = outputBuffer.toList
  }

  /**
   * Forwards each call to every stream in the given order. An exception from one stream stops the
   * call before the remaining streams receive it.
   */
  class ProphecyMultiOutputStream(streams: OutputStream*) extends OutputStream {
    override def write(b: Int): Unit =
      streams.foreach(_.write(b))

    override def write(b: Array[Byte]): Unit =
      streams.foreach(_.write(b))

    override def write(b: Array[Byte], off: Int, len: Int): Unit =
      streams.foreach(_.write(b, off, len))

    override def flush(): Unit =
      streams.foreach(_.flush())

    override def close(): Unit =
      streams.foreach(_.close())
  }
}
