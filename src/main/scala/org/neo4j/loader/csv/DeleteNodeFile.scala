/*
 * Removes nodes listed in a CSV file. Each row's first column, trimmed, is looked up through the
 * inherited lookup. A match is deleted along with its relationships and its index entries. A miss
 * is logged as an error and handed to discard. loadRow returns true only when a node was deleted.
 */
package org.neo4j.loader.csv

import java.io.File
import com.typesafe.scalalogging.slf4j.Logging
import org.neo4j.graphdb.{ GraphDatabaseService, Node }
import scala.collection.JavaConversions._

class DeleteNodeFile(file:File) extends NodeFile(file) with Logging {
  override def loadRow(graphDb:GraphDatabaseService, row:Array[String]):Boolean = {
    val nodeValue = row(0).trim
    logger.debug(s"Trying to delete node: $nodeValue")
    this.lookup(nodeValue) match {
      case Some(node) => {
        deleteNodeAndRelationships(graphDb, node)
        logger.debug(s"Node ${node.getId} ($nodeValue) deleted successfully")
        true
      }
      case _ => {
        logger.error(s"Node: $nodeValue not found in graph. Can't delete it")
        discard(row)
        false
      }
    }
  }

  /**
   * Deletes the node with all its relationships and removes it from every node index.
   */
  private def deleteNodeAndRelationships(graphDb:GraphDatabaseService, node:Node) {
    // Relationships are removed first because Neo4j refuses to commit the deletion of a node that
    // still has relationships.
    node.getRelationships foreach {
      rel => rel.delete
    }
    node.delete
    uniqueIndex.remove(node)
    // Names are read from the database at call time, so indexes created outside this loader are
    // also cleared.
    for(name <- graphDb.index.nodeIndexNames) {
      val index = graphDb.index.forNodes(name)
      index.remove(node)
    }
  }
}
