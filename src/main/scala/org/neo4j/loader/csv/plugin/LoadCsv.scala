/*
 * Provides a Neo4j server plugin endpoint that loads CSV data into the target database through
 * Runner and returns the resulting report as reply text.
 */
package org.neo4j.loader.csv.plugin

import org.neo4j.graphdb.GraphDatabaseService
import org.neo4j.server.plugins._

@Description( "An extension to the Neo4j Server for loading nodes and relationships from " +
  "CSV files located on the local file system" )
class LoadCsv extends ServerPlugin {

  @Name( "load_csv" )
  @Description( "Load data from local CSV files" )
  @PluginTarget( classOf[GraphDatabaseService] )
  def loadAll(@Source graphDb: GraphDatabaseService,
              @Description( "Local file system path where to find CSV files" )
              @Parameter( name = "csvpath", optional = true ) csvpath: String ): String = {
      // Runner treats a null or empty csvpath as a request for its default directory.
      val report = Runner.doLoad(graphDb,csvpath)

      report.toReply
  }
}
