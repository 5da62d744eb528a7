package org.neo4j.loader.csv

import java.io.File

import org.junit.Assert._
import org.junit.Test
import org.neo4j.graphdb.factory.GraphDatabaseFactory
import org.neo4j.loader.csv.utils.TmpDir

class DumpReportTest {
  @Test def noReportFileWhenDumpReportIsOff(): Unit = {
    // Surefire runs each test class in a JVM of its own, so Configuration is read after this.
    System.setProperty("csv-loader.dumpReport", "false")
    val dir = TmpDir("csv/load")
    val db = new GraphDatabaseFactory().newEmbeddedDatabase(dir.tmpDbPath)
    try {
      val loader = new Loader(db, dir.tmpCsvPath)
      assertEquals(3, loader.loadAll.totalLoaded)
      assertFalse(new File(loader.fm.getLocation, "report.txt").exists)
    } finally {
      db.shutdown()
      dir.cleanup()
    }
  }
}
