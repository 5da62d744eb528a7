package org.neo4j.loader.csv

import java.io.File

import com.typesafe.scalalogging.slf4j.Logging
import org.neo4j.graphdb._
import org.neo4j.graphdb.index.Index

case class NodeFile(file: File) extends CsvFile(file) with Logging {

  override val header = readHeader(new NodeHeader(_, _, _))

  var uniqueIndex: Index[Node] = null

  override def init(graphDb: GraphDatabaseService): Unit = {
    logger.debug(s"Initializing index for node file: $filename")
    uniqueIndex = graphDb.index.forNodes(header.uniqueIndexName)
  }

  override def loadRow(graphDb: GraphDatabaseService, row: Array[String]) : Boolean = {
    val values = row.map(_.trim)
    // Values are cast before the node is touched, so a bad value leaves no half-loaded node.
    val typedValues = (header.properties, values).zipped.map(_ cast _)

    // An existing node with the same unique value is updated instead of creating a second one.
    val node = lookup(values(0)).getOrElse(graphDb.createNode)
    // Constant properties are set first, so a column with the same name overwrites them.
    for (prop <- header.constProperties) {
      node.setProperty(prop.name, prop.value)
    }
    for (i <- values.indices) {
      val property = header.properties(i)
      node.setProperty(property.name, typedValues(i))
      property match {
        case ip: IndexedProperty =>
          graphDb.index.forNodes(ip.index).add(node, property.name, values(i))
        case _ =>
      }
    }
    logger.debug(s"Node ${node.getId} (${values(0)}) loaded")
    true
  }

  protected def lookup(value: String) : Option[Node] = {
    Option(uniqueIndex.get(header.uniqueIndexKey, value).getSingle)
  }
}
