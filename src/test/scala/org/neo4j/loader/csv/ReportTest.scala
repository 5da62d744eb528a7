/*
 * Checks how `Duration` formats, adds and validates its start and end times. Also checks how
 * `Report` totals its file reports and renders them as multi-line text and as a one-line reply
 * with "<eol>".
 */
package org.neo4j.loader.csv

import org.junit.Assert._
import org.junit.Test

class ReportTest {
  @Test def durationsAreFormattedInTheirUnit(): Unit = {
    // Under a second is shown in ms, 60000 ms still shows as seconds, and 90000 ms shows as
    // minutes.
    assertEquals("500 ms", Duration(1000, 1500).toString)
    assertEquals("60.0 sec", Duration(0, 60000).toString)
    assertEquals("1.5 min", Duration(0, 90000).toString)
    // A sum spans from the earlier start to the later end. Duration(0, 0) acts as empty, so it
    // does not pull the start back to 0.
    assertEquals(Duration(1000, 5000), Duration(1000, 2000) + Duration(3000, 5000))
    assertEquals(Duration(3000, 5000), Duration(0, 0) + Duration(3000, 5000))
    try { Duration(2, 1); fail() } catch { case e: IllegalArgumentException => }
  }

  @Test def reportAddsUpItsFiles(): Unit = {
    val report = new Report("/csv", List(FileReport("a.node.csv", "load is complete", 3, 1, 1000, 2000)))
    report.addReport(FileReport("b.rel.csv", "load is complete", 2, 0, 1500, 4000))
    assertEquals(5, report.totalLoaded)
    assertEquals(1, report.totalDiscarded)
    // The total spans from 1000 to 4000, so it prints as 3.0 sec.
    assertEquals(Duration(1000, 4000), report.totalDuration)
    assertEquals(2.0f, report.speed, 0.001f)

    val lines = report.toString.split("\n")
    assertEquals("b.rel.csv: load is complete: 2 loaded successfully, 0 discarded, in 2.5 sec", lines(2))
    assertEquals("a.node.csv: load is complete: 3 loaded successfully, 1 discarded, in 1000 ms", lines(3))
    assertEquals("Total: 5 nodes or relationships loaded (1 discarded), in 3.0 sec", lines(5))
    assertEquals(report.toString.replace("\n", "<eol>"), report.toReply)

    val error = new ErrorReport("/csv", "boom")
    assertTrue(error.toReply.matches("CSV Import from: /csv, at : .* has failed. Error message is: boom"))
  }
}
