/*
 * Checks that a `ServiceLoader` lookup of `ServerPlugin` finds `LoadCsv` and that its `loadAll`
 * answers with a one-line report. A missing folder gives a failure reply instead of an exception.
 */
package org.neo4j.loader.csv.plugin

import java.util.ServiceLoader

import org.junit.Assert._
import org.junit.Test
import org.neo4j.graphdb.factory.GraphDatabaseFactory
import org.neo4j.loader.csv.utils.TmpDir
import org.neo4j.server.plugins.ServerPlugin

import scala.collection.JavaConversions._

class LoadCsvTest {
  @Test def theServerFindsThePluginAndItRepliesWithTheReport(): Unit = {
    // The `.get` throws if no registered `ServerPlugin` is a `LoadCsv`.
    val plugin = ServiceLoader.load(classOf[ServerPlugin]).collectFirst { case p: LoadCsv => p }.get
    val dir = TmpDir("csv/load")
    val db = new GraphDatabaseFactory().newEmbeddedDatabase(dir.tmpDbPath)
    try {
      val reply = plugin.loadAll(db, dir.tmpCsvPath)
      assertTrue(reply, reply.contains("<eol>users.node.csv: load is complete: 2 loaded successfully, 1 discarded, in "))
      // The totals include a discarded row from another file, so 3 rows are loaded and 2 are
      // discarded across the folder.
      assertTrue(reply, reply.contains("<eol>Total: 3 nodes or relationships loaded (2 discarded), in "))
      assertFalse(reply.contains("\n"))

      // The database is reused for the failure case, where the missing path comes back as failure
      // text.
      val failure = plugin.loadAll(db, dir.tmpPath + "/missing")
      assertTrue(failure, failure.contains(" has failed. Error message is: "))
      assertTrue(failure, failure.contains("missing does not exists"))
    } finally {
      db.shutdown()
      dir.cleanup()
    }
  }
}
