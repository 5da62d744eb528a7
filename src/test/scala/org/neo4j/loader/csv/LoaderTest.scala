/*
 * Runs the loader end to end. Each test copies classpath fixture folders to temporary directories
 * and runs `Loader` over one or more of them against an embedded database. It then checks the
 * graph, the per-file loaded and discarded counts, and the `.discarded` files in the dataload_
 * folder. Several tests load a second fixture into the same database to check updates and deletes.
 */
package org.neo4j.loader.csv

import java.io.File
import java.util.GregorianCalendar

import org.apache.commons.io.FileUtils
import org.junit.Assert._
import org.junit.{After, Test}
import org.neo4j.graphdb.factory.GraphDatabaseFactory
import org.neo4j.graphdb.{Direction, GraphDatabaseService, Node}
import org.neo4j.loader.csv.utils.TmpDir

import scala.collection.JavaConversions._
import scala.collection.mutable.ListBuffer

class LoaderTest {
  private val dirs = ListBuffer[TmpDir]()

  @After def cleanup(): Unit = dirs.foreach(_.cleanup())

  /** A copy of a fixture folder of the classpath; the first one's database is used by all. */
  private def csv(resource: String) = { val dir = TmpDir(resource); dirs += dir; dir }

  private def withDb(f: GraphDatabaseService => Unit): Unit = {
    // The database lives in a fresh copy of "csv/load" and is shut down in `finally`, so a failed
    // assertion does not leave it open.
    val db = new GraphDatabaseFactory().newEmbeddedDatabase(csv("csv/load").tmpDbPath)
    try f(db) finally db.shutdown()
  }

  /** Loads a fixture folder; returns its report and the dataload_ folder the files went to. */
  private def load(db: GraphDatabaseService, resource: String): (Report, File) = {
    // `fm.getLocation` is the dataload_ folder that receives the processed files, their
    // `.discarded` files and the report.
    val loader = new Loader(db, csv(resource).tmpCsvPath)
    (loader.loadAll, new File(loader.fm.getLocation))
  }

  /**
   * `getSingle` gives null when no node is indexed under the id, which the `assertNull` checks
   * rely on.
   */
  private def user(db: GraphDatabaseService, id: String): Node = db.index.forNodes("users").get("id", id).getSingle

  /**
   * The `.get` throws if the report has no entry for the file, so a missing file fails the test.
   */
  private def counts(report: Report, filename: String) =
    report.fileReports.find(_.filename == filename).map(r => (r.loaded, r.discarded)).get

  /**
   * The expected contents show one line per rejected row, with each value quoted and
   * comma-separated.
   */
  private def discarded(dir: File, filename: String) =
    FileUtils.readFileToString(new File(dir, filename + ".discarded"), "UTF-8")

  @Test def loadsNodesAndAReloadUpdatesThem(): Unit = withDb { db =>
    load(db, "csv/load")
    val alice = user(db, "u1")
    assertEquals("Alice", alice.getProperty("name"))
    assertEquals(30, alice.getProperty("age"))
    assertEquals("person", alice.getProperty("kind"))

    // Loading "csv/reload" must update u1 in place: the index still holds one entry, and it points
    // to the same node.
    load(db, "csv/reload")
    assertEquals(1, db.index.forNodes("users").get("id", "u1").size)
    assertEquals(alice, user(db, "u1"))
    assertEquals("Alicia", alice.getProperty("name"))
  }

  @Test def loadsRelationshipsAndDiscardsOnesToUnknownNodes(): Unit = withDb { db =>
    val (report, dir) = load(db, "csv/load")
    val rels = user(db, "u1").getRelationships(Direction.OUTGOING).toList
    assertEquals(1, rels.size)
    assertEquals(user(db, "u3"), rels.head.getEndNode)
    assertEquals("KNOWS", rels.head.getType.name)
    assertEquals(2010, rels.head.getProperty("since"))
    // One row loads, and the row pointing at u9, a node that was never loaded, is discarded.
    assertEquals((1L, 1L), counts(report, "knows.rel.csv"))
    assertEquals("\"u1\",\"u9\",\"2011\"\n", discarded(dir, "knows.rel.csv"))
  }

  @Test def discardsFilesWithBadHeadersAndRowsOfTheWrongWidth(): Unit = withDb { db =>
    val (report, dir) = load(db, "csv/load")
    // With a broken header, every data row of the file is discarded and its "things" index is
    // never created.
    assertEquals("\"t1\"\n\"t2\"\n", discarded(dir, "broken.node.csv"))
    assertFalse(db.index.existsForNodes("things"))

    // The row with a single value against the header's two columns is the one that is discarded.
    assertEquals((2L, 1L), counts(report, "users.node.csv"))
    assertEquals("\"u2\",\"Bob\"\n", discarded(dir, "users.node.csv"))
    assertNull(user(db, "u2"))
    assertTrue(new File(dir, "report.txt").exists)
  }

  @Test def deletesNodesWithTheirRelationships(): Unit = withDb { db =>
    load(db, "csv/load")
    val (report, _) = load(db, "csv/delete-node")
    assertEquals((1L, 0L), counts(report, "users.node.delete.csv"))
    assertNull(user(db, "u1"))
    assertFalse(user(db, "u3").hasRelationship)
  }

  @Test def deletesRelationships(): Unit = withDb { db =>
    load(db, "csv/load")
    val (report, _) = load(db, "csv/delete-rel")
    assertEquals((1L, 0L), counts(report, "knows.rel.delete.csv"))
    assertFalse(user(db, "u1").hasRelationship)
    assertNotNull(user(db, "u3"))
  }

  @Test def tracesEachRowAtItsLineAfterAFailedOne(): Unit = withDb { db =>
    val file = new File(csv("csv/reload").tmpCsvPath, "trace.node.csv")
    // The age column is typed int, but "old" and "older" cannot be cast, so both rows fail.
    FileUtils.writeStringToFile(file, "@ref()\n@index(users) id,@type(int) age\nu1,old\nu2,older\n", "UTF-8")
    val traces = ListBuffer[String]()
    new NodeFile(file) {
      override def loadRow(graphDb: GraphDatabaseService, row: Array[String]) = { traces += traceRow(row); super.loadRow(graphDb, row) }
    }.loadInDb(db)
    assertEquals(List("row trace.node.csv:3 (Array(u1, old))", "row trace.node.csv:4 (Array(u2, older))"), traces.toList)
  }

  @Test def namesTheDataloadFolderOnTheTwentyFourHourClock(): Unit = {
    val fm = new FileManager(csv("csv/reload").tmpCsvPath)
    // `GregorianCalendar` months are zero-based, so 11 is December. Hour 15 must appear as 15 and
    // not 03.
    assertEquals("2026-12-14_15_30_00", fm.df.format(new GregorianCalendar(2026, 11, 14, 15, 30).getTime))
  }
}
