/*
 * Command-line entry point that opens an embedded Neo4j store and applies staged CSV files to it.
 * Creating a Loader builds a FileManager, which moves the CSV files into its staging directory at
 * once. loadAll then runs the four file groups in a fixed order and gathers their reports.
 */
package org.neo4j.loader.csv

import org.neo4j.graphdb.factory.GraphDatabaseFactory
import org.neo4j.graphdb.GraphDatabaseService
import java.io.File
import com.typesafe.scalalogging.slf4j.Logging

class Loader(graphDb: GraphDatabaseService, csvPath: String) extends Logging {

  val fm = new FileManager(csvPath)

  def shutdown = graphDb.shutdown()

  def insertNodes: List[FileReport] = {
    fm.loadNodeFiles(graphDb)
  }

  def insertRelationships: List[FileReport] = {
    fm.loadRelFiles(graphDb)
  }

  def deleteNodes: List[FileReport] = {
    fm.loadDeleteNodeFiles(graphDb)
  }

  def deleteRelationships: List[FileReport] = {
    fm.loadDeleteRelFiles(graphDb)
  }
  /**
   * Relationships are deleted before nodes, since Neo4j cannot delete a node that still has
   * relationships, and nodes are inserted before relationships. The report keeps this order and is
   * also written to disk when Configuration.dumpReport is set.
   */
  def loadAll: Report = {
    val deletedRels = deleteRelationships
    val deletedNodes = deleteNodes
    val insertedNodes = insertNodes
    val insertedRels = insertRelationships
    val report = new Report(csvPath, deletedRels ::: deletedNodes ::: insertedNodes ::: insertedRels)
    if (Configuration.dumpReport) fm.dumpReport(report)
    report
  }
}

object Loader {
  val USAGE = "neo_loader <full path for Neo4j store on disk> <full path for csv files>"
  def main(args: Array[String]) {
    // With fewer than two arguments, this prints usage and exits with status 1.
    if (args.size < 2) {
      println(USAGE)
      System.exit(1)
    }
    val dbPath = args(0)
    val csvPath = args(1)
    val dbDir = new File(dbPath)
    if (!dbDir.exists()) {
      println("Creating new Neo4j database on disk at: "+dbPath)
      dbDir.mkdirs()
    }
    val graphDbFactory = new GraphDatabaseFactory()
    val graphDb = graphDbFactory.newEmbeddedDatabase(dbPath)
    // The hook shuts the store down if the JVM exits early, for example on interrupt. Shutdown is
    // also called directly once loading finishes.
    sys.ShutdownHookThread {
      println("Shutting down Neo4j database")
      graphDb.shutdown()
    }

    val loader = new Loader(graphDb, csvPath)
    val report = loader.loadAll

    graphDb.shutdown()

    println(report.toString)

  }
}
