/*
 * Resolves the CSV directory, runs a Loader on it and turns any exception into an ErrorReport, so
 * callers get a Report instead of an exception.
 */
package org.neo4j.loader.csv.plugin

import com.typesafe.scalalogging.slf4j.Logging
import org.neo4j.graphdb.GraphDatabaseService
import org.neo4j.loader.csv.{ErrorReport, Loader, Report}

object Runner extends Logging {

  def doLoad(graphDB: GraphDatabaseService, csvPath: String):Report = {

    logger.info("CSV PATH = " + csvPath)
    // Without a given path, CSV files are expected under <neo4j.home system property>/import/csv
    val neoHome = System.getProperty("neo4j.home", ".")
    val defaultCsvPath = neoHome + "/import/csv/"
    // Null and the empty string both count as absent; for example, "" resolves to "./import/csv/"
    // when neo4j.home is unset.
    val path = if (csvPath != null && csvPath != "") csvPath else defaultCsvPath

    logger.info("Performing CSV data load from: " + path)

    var report:Report=null

    try {
      val loader = new Loader(graphDB, path)

      report = loader.loadAll

    } catch {
       case e: Exception => {
         report = new ErrorReport(path,
           "Exception caught during data load from " + path + ". Message :  " +
             e.getMessage + ", stack: " + e.getStackTrace.deep.toString)
       }
    }

    report
  }

} // Runner
