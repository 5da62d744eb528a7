/*
 * Collects per-file CSV load results into one summary that sums loaded and discarded counts and
 * merges the files' time spans into a single Duration. Each FileReport is added with addReport,
 * and the totals are recomputed from that list on every call. ErrorReport replaces the whole text
 * with a failure message.
 */
package org.neo4j.loader.csv

import scala.math.{min,max}
import java.util.Date

case class FileReport(filename: String, message: String, loaded: Long, discarded: Long, begin: Long, end: Long) {
  val d = Duration(begin,end)
  override def toString =  filename + ": " + message + ": " + loaded + " loaded successfully, " + discarded + " discarded, in " + d
}

case class Duration(begin: Long, end: Long) {
  require(end >= begin)
  val d = end - begin
  // number of seconds, with 2 digits after the decimal point
  val ds = math.floor(d / 1000.0 * 100) / 100
  // number of minutes, with 2 digits after the decimal point
  val dmn = math.floor(d / 60000.0 * 100) / 100

  /**
   * Zero counts as an unset begin, so minButNotNull(0, 500) gives 500; this keeps the fold seeded
   * with Duration(0,0) from pinning begin at 0.
   */
  private def minButNotNull(a:Long, b:Long) = {
    if (a==0 || b==0)
      a+b
    else
      min(a,b)
  }

  /**
   * The merged span runs from the earliest begin to the latest end, so gaps between files are
   * counted too.
   */
  def + (that: Duration) = Duration(minButNotNull(begin, that.begin), max(end, that.end))
  override def toString = {
    // For example, 90500 ms gives dmn 1.5, shown as "1.5 min", while 1500 ms gives dmn 0.02 and ds
    // 1.5, shown as "1.5 sec".
    if (dmn > 1)
      dmn + " min"
    else if (ds > 1)
      ds + " sec"
    else
      d + " ms"
  }
}

class Report(csvPath: String, var fileReports:List[FileReport])  {
  def this(csvPath: String) {
    this(csvPath, Nil)
  }

  val date = new Date

  def addReport(r: FileReport) {
    // Prepending means reports list newest first.
    fileReports = r :: fileReports
  }

  def totalLoaded = {
    fileReports.foldLeft(0L)(_ + _.loaded)
  }

  def totalDiscarded = {
    fileReports.foldLeft(0L)(_ + _.discarded)
  }

  def totalDuration = {
    fileReports.foldLeft(Duration(0L,0L))(_ + _.d)
  }

  /**
   * Gives records per second, as a Double.
   */
  def speed = {
    (totalLoaded + totalDiscarded) / totalDuration.ds
  }

  override def toString = {
    var sb = "CSV Import from: " + csvPath
    sb += ", at : " + date + "\n"
    sb += "----------------\n"
    for (r <- fileReports) {
      sb += r + "\n"
    }
    sb += "---------\n"
    sb += "Total: " + totalLoaded + " nodes or relationships loaded (" + totalDiscarded + " discarded), in " + totalDuration + "\n"
    sb
  }

  /**
   * Same text as toString, with "<eol>" markers in place of newlines.
   */
  def toReply = {
    var sb = "CSV Import from: " + csvPath
    sb += ", at : " + date + "<eol>"
    sb += "----------------<eol>"
    for (r <- fileReports) {
      sb += r + "<eol>"
    }
    sb += "---------<eol>"
    sb += "Total: " + totalLoaded + " nodes or relationships loaded (" + totalDiscarded + " discarded), in " + totalDuration + "<eol>"
    sb
  }

}

class ErrorReport(csvPath: String, msg: String) extends Report(csvPath, Nil) {
  override def toString = {
    "CSV Import from: " + csvPath + ", at : " + date + " has failed. Error message is: " + msg
  }
  /**
   * A failure reply is one line with no "<eol>" markers.
   */
  override def toReply = {
    toString
  }
}
