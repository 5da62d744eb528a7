/*
 * Loads one relationship CSV. init resolves the from and to node indexes named in the header and a
 * relationship index used to avoid duplicates. loadRow then takes each row's first two columns as
 * node lookup values. It reuses a relationship already registered for that pair; otherwise it
 * finds both nodes in their indexes and creates a new relationship of the header's type. Constant
 * header properties and per-column properties are then set, and failures there are logged rather
 * than rejecting the row. init must succeed before loadRow, because relationship creation reads
 * fromIndex and toIndex with get.
 */
package org.neo4j.loader.csv

import java.io.File

import com.typesafe.scalalogging.slf4j.Logging
import org.neo4j.graphdb._
import org.neo4j.graphdb.index.Index
import scala.collection.JavaConversions._

case class RelFile(file: File) extends CsvFile(file) with Logging {

  override val header = readHeader(new RelHeader(_, _, _))

  /**
   * These stay None and null until init runs; relType stays null if either node index is missing.
   */
  var fromIndex: Option[Index[Node]] = None
  var toIndex: Option[Index[Node]] = None
  var relType: DynamicRelationshipType = null
  var uniqueIndex: Index[Relationship] = null
  /**
   * Every created relationship is added to uniqueIndex under this key, with a value built by
   * buildRelValue.
   */
  val uniqueKey = "key"

  override def init(graphDb: GraphDatabaseService): Unit = {
    logger.debug(s"Initializing indexes for rel file: $filename")

    fromIndex = getFromIndex(graphDb)
    toIndex = getToIndex(graphDb)
    uniqueIndex = graphDb.index.forRelationships(header.uniqueIndexName)

    // The from index is checked first, so when both indexes are absent only the @from message
    // reaches discardAll.
    fromIndex match {
      case None => discardAll(s"@from index: ${header.fromIndexName} not found")
      case Some(_) => {
        logger.debug(s"Node index: ${header.fromIndexName} has been found in the Neo4j server")
        toIndex match {
          case None => discardAll(s"@to index: ${header.toIndexName} not found")
          case Some(_) => {
            logger.debug(s"Node index: ${header.toIndexName} has been found in the Neo4j server")
            relType = DynamicRelationshipType.withName(header.relName)
          }
        }
      }
    }
  }

  /**
   * For from "A" and to "B" this gives "A -> B", the value stored in and looked up from
   * uniqueIndex.
   */
  private def buildRelValue(fromValue: String, toValue: String) = s"$fromValue -> $toValue"

  private def getFromIndex(graphDb: GraphDatabaseService) : Option[Index[Node]] = {
    if (graphDb.index.existsForNodes(header.fromIndexName))
      Some(graphDb.index.forNodes(header.fromIndexName))
    else None
  }

  private def getToIndex(graphDb: GraphDatabaseService) : Option[Index[Node]] = {
    if (graphDb.index.existsForNodes(header.toIndexName))
      Some(graphDb.index.forNodes(header.toIndexName))
    else None
  }

  protected def lookupNode(index: Index[Node], key: String, value: String) : Option[Node] = {
    try {
      // getSingle yields null when nothing matches and throws NoSuchElementException when several
      // nodes match, which the first catch case reports.
      val node = index.get(key, value).getSingle
      if (node == null) {
        logger.warn(s"Node $value not found in index: " + index.getName)
        None
      }
      else Some(node)
    } catch {
      case e: NoSuchElementException => {
        logger.warn(s"Node $value found multiple times in index: " + index.getName +
          ". Cannot pick one by chance.")
        None
      }
      case e: Exception => {
        logger.warn(s"Node $value not found in index: " + index.getName)
        None
      }
    }
  }
  override def loadRow(graphDb: GraphDatabaseService, row: Array[String]) : Boolean = {
    logger.debug("Trying to load relationship: " + formatRel(row))

    val fromValue = row(0).trim
    val toValue = row(1).trim

    // A relationship already created for the same pair is reused and has its properties set again;
    // only a failed creation discards the row.
    createOrRetrieve(fromValue, toValue) match {
      case Some(rel) => {
        setProperties(graphDb, rel, row)
        true
      }
      case None => {
        logger.error("Failed to create relationship: " + formatRel(row))
        discard(row)
        false
      }
    }
  }

  private def createOrRetrieve(fromValue: String, toValue: String) : Option[Relationship] = {
    lookup(fromValue, toValue) match {
      case Some(r) => Some(r)
      case None => createRelationship(fromValue, toValue)
    }
  }

  private def createRelationship(fromValue: String, toValue: String) : Option[Relationship] = {
    // The to node is looked up only after the from node has been found.
    val fromNode = lookupNode(fromIndex.get, header.fromKeyName, fromValue)
    if (fromNode.isEmpty) {
      None
    }
    else {
      val toNode = lookupNode(toIndex.get, header.toKeyName, toValue)
      (fromNode, toNode) match {
        case (Some(from), Some(to)) => {
          val rel = from.createRelationshipTo(to, relType)

          if (rel == null) {
            logger.error("Error during relationship creation: " + formatRel(fromValue, toValue))
          }
          else {
            logger.debug("New relationship: " + formatRel(fromValue, toValue) + " created successfully (id = " + rel.getId + ")")
          }
          uniqueIndex.add(rel, uniqueKey, buildRelValue(fromValue, toValue))
          Some(rel)
        }
        case _ => None
      }
    }
  }

  /**
   * Constant properties are set before column properties, so an exception in either stops the
   * rest. The relationship is still returned and the row counts as loaded.
   */
  private def setProperties(graphDb: GraphDatabaseService, rel: Relationship, row: Array[String]) : Relationship = {
    try {
      createFixedProperties(rel)
      createProperties(graphDb, rel, row)
    } catch {
      case e: Exception =>
        logger.warn("Error while creating relationship properties for: " + formatRel(row) +
          ". The relationship exists in Neo4j (id = " + rel.getId  + " ) but some properties may be missing.")
    }
    rel
  }

  protected def searchRel(graphDb: GraphDatabaseService, from: Node, to: Node, rel: DynamicRelationshipType) : Option[Relationship] = {
    from.getRelationships(Direction.OUTGOING)
      .find(r => r.getOtherNode(from) == to)
  }

  protected def lookup(fromValue: String, toValue: String) = {
    // Option turns the null from getSingle into None when this pair was never stored.
    Option(uniqueIndex.get(uniqueKey,  buildRelValue(fromValue, toValue)).getSingle)
  }

  private def createFixedProperties(newRel: Relationship) = {
    for (prop <- header.constProperties) {
      newRel.setProperty(prop.name, prop.value)
    }
  }

  // Columns 0 and 1 hold the from/to values, so properties start at column 2
  private def createProperties(graphDb: GraphDatabaseService, newRel: Relationship, row: Array[String]) = {
    var i = 2
    // header.properties is indexed by column position, so a row shorter than the header throws at
    // row(i), which setProperties catches after the earlier columns were set.
    while (i < header.properties.length) {
      val property = header.properties(i)
      // The trimmed string is cast for the stored property, but the uncast string is what goes
      // into an index.
      val propertyValue = row(i).trim

      newRel.setProperty(property.name, property.cast(propertyValue))

      property match {
        // Indexed properties are also added to the relationship index named by the property.
        case ip: IndexedProperty =>
          graphDb.index.forRelationships(ip.index).add(newRel, property.name, propertyValue)
        case _ =>
      }
      i += 1
    }
  }

  protected def formatRel(row: Array[String]) : String = {
    formatRel(row(0), row(1))
  }

  protected def formatRel(from: String, to: String) : String = {
    from + " --[" + header.relName + "]--> " + to
  }
}
