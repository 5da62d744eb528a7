/*
 * Removes relationships listed in a CSV file. The trimmed first and second columns are passed to
 * the inherited lookup as the from and to values. A match is deleted and removed from the unique
 * index and from each relationship index. A miss is logged as a warning and handed to discard.
 * loadRow reports success as a Boolean.
 */
package org.neo4j.loader.csv

import java.io.File
import com.typesafe.scalalogging.slf4j.Logging
import org.neo4j.graphdb.{ GraphDatabaseService, Relationship }

class DeleteRelFile(file:File) extends RelFile(file) with Logging {

  override def loadRow(graphDb:GraphDatabaseService, row:Array[String]):Boolean = {
    logger.debug(s"Trying to delete relationship: ${formatRel(row)}")

    val fromValue = row(0).trim
    val toValue = row(1).trim
    
    this.lookup(fromValue, toValue) match {
      case Some(rel) => {
        logger.debug(s"Relationship: ${formatRel(row)} found in graph (${rel.getId}), deleting it")
        // The result of deleteRel becomes the row's result, so every relationship that is found
        // counts as loaded.
        deleteRel(graphDb, rel)
      }
      case _ => {
        logger.warn(s"Relationship: ${formatRel(row)} not found in graph, can't delete it.")
        discard(row)
        false
      }
    }
  }

  private def deleteRel(graphDb:GraphDatabaseService, rel:Relationship):Boolean = {
    rel.delete
    logger.debug(s"Relationship: ${rel.getId} deleted from graph.")
    uniqueIndex.remove(rel)
    logger.debug(s"Relationship: ${rel.getId} removed from index: ${header.uniqueIndexName}")
    for(name <- graphDb.index.relationshipIndexNames) {
      val index = graphDb.index.forRelationships(name)
      // The null check lets removal skip an index that forRelationships did not return.
      if(index != null) {
      	index.remove(rel)
      }
    }
    // The result does not depend on the index removals above.
    true
  }
}
