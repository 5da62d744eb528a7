/*
 * Loads one delimited text file into a graph database row by row, copying rejected rows to a side
 * file and keeping counts and timings for a report. Subclasses supply the header, init and
 * loadRow; construction fails on a missing file and otherwise opens both the reader and the
 * discard writer at once. timedLoad times loadInDb, which runs init, checks each remaining row
 * against the header, loads valid ones in transactions committed every configured number of rows,
 * and closes both streams through done in a finally. discardAll instead sends every unread row to
 * the discard file.
 */
package org.neo4j.loader.csv

import java.io.{File, FileWriter, FileReader}
import com.typesafe.scalalogging.slf4j.Logging
import org.neo4j.graphdb.GraphDatabaseService
import au.com.bytecode.opencsv.CSVReader
import au.com.bytecode.opencsv.CSVWriter

sealed trait Status {
  def name: String
}
case object TODO extends Status   {
  val name: String = "to be loaded"
}
case object ONGOING extends Status   {
  val name: String = "being loaded"
}
case object DONE extends Status   {
  val name: String = "loaded"
}

sealed trait ErrorStatus {
  def name: String
}
case object FULLY_LOADED extends ErrorStatus  {
  val name: String = "fully loaded"
}
case object FULLY_DISCARDED extends ErrorStatus  {
  val name: String = "fully discarded"
}
case object SOME_DISCARDED extends ErrorStatus  {
  val name: String = "some discarded"
}
case object UNKNOWN extends ErrorStatus  {
  val name: String = "unknown"
}

abstract class CsvFile(file : File) extends Logging {
  if (!file.exists) {
    logger.error("File " + file.getAbsolutePath() + " does not exists!")
    throw new IllegalArgumentException()
  }

  val filename = file.getName
  val absoluteFilename = file.getAbsolutePath
  val columnSeparatorChar = Configuration.separator
  /**
   * The separator is read once, when the object is built, so later configuration changes do not
   * affect this file.
   */
  private val reader = new CSVReader(new FileReader(file), columnSeparatorChar)

  private val discardedFilename = file.getAbsolutePath + FileManager.DISCARDED_FILE_EXTENSION
  /**
   * FileWriter creates or empties the discard file at construction, even if no row is ever
   * discarded.
   */
  private val discardedWriter = new CSVWriter(new FileWriter(discardedFilename))

  protected var status : Status = TODO
  /**
   * Only discard sets SOME_DISCARDED and only discardAll sets FULLY_DISCARDED; otherwise this
   * stays UNKNOWN.
   */
  protected var errorStatus : ErrorStatus = UNKNOWN

  private var loadedCount : Long = 0
  private var discardedCount : Long = 0
  /**
   * Counts every read, including the two header rows and the final null read, so traceRow shows
   * the position of the last row read.
   */
  private var line : Long = 0
  private var begin : Long = 0
  private var end : Long = 0
  protected var message = ""

  def init(graphDb: GraphDatabaseService): Unit
  def loadRow(graphDb: GraphDatabaseService, row : Array[String]) : Boolean
  protected val header : Header

  protected def nextRow: Array[String] = {
    line += 1
    reader.readNext()
  }

  /**
   * Consumes exactly two rows; the Null lower bound lets a header syntax error discard the rest of
   * the file and return null.
   */
  protected def readHeader[H >: Null <: Header](parse: (String, Array[String], Array[String]) => H): H = {
    try {
      val firstLine = nextRow
      val secondLine = nextRow
      parse(filename, firstLine, secondLine)
    }
    catch {
      case e: SyntaxException => {
        discardAll("Syntax error in header")
        null
      }
    }
  }

  protected def incrementCount: Unit = {
    loadedCount += 1
  }

  protected def discard(row : Array[String]) = {
    discardedWriter.writeNext(row)
    discardedCount += 1
    errorStatus = SOME_DISCARDED
  }

  def timedLoad(graphDb: GraphDatabaseService): FileReport = {
      begin = System.currentTimeMillis
      loadInDb(graphDb)
      end = System.currentTimeMillis

    logger.debug(report.toString())
    report
  }

  def loadInDb(graphDb: GraphDatabaseService) = {
    try {
      status = ONGOING
      init(graphDb)

      // Skips loading when init has already finished the file, for example through discardAll,
      // which calls done.
      if (status != DONE) {
        val iterator = Iterator.continually(nextRow).takeWhile(_ != null)
        var loadTx = graphDb.beginTx
        var countInBulk = 0
        val bulkSize = Configuration.bulkCommit
        try {
          for (
            row <- iterator
            if (isValidRow(row))
          ) {
            tryLoadRow(graphDb, row)
            countInBulk += 1
            // commit in bulks of the configured size
            if (countInBulk >= bulkSize) {
              loadTx.success()
              loadTx.finish()
              loadTx = graphDb.beginTx()
              countInBulk = 0
            }
          }
          loadTx.success()
        } finally {
          loadTx.finish()
        }
        message = "load is complete"
      }
    } finally {
      done()
    }
  }

  /**
   * A false result without an exception leaves the row neither counted as loaded nor discarded.
   */
  def tryLoadRow(graphDb: GraphDatabaseService, row: Array[String]): Boolean = {
    try {
      val success = loadRow(graphDb, row)
      if (success)
        incrementCount
      success
    } catch {
      case e: Exception => logger.error("Unexpected exception during data load for " + traceRow(row) + ", continue in best effort. Exception is: " + e + "\nStack trace:\n"  + e.getStackTrace.mkString("\n"))
        discard(row)
        false
    }
  }

  protected def isValidRow(row: Array[String]): Boolean = {
    val valid = header.isValidRow(row)
    if (!valid) discard(row)
    valid
  }
  def toDo = status == TODO
  def done() = {
    close()
    status = DONE
    status
  }

  def close() = {
    reader.close()
    discardedWriter.close()
  }

  def discardAll(msg: String) = {
    // Keeps a start time already set by timedLoad, and sets one when the file is discarded before
    // any timed load.
    if (begin == 0) begin = System.currentTimeMillis
    logger.error("Discarding file: " + filename + ". " + msg)
    val iterator = Iterator.continually(nextRow).takeWhile(_ != null)
    iterator.foreach { row => discard(row) }
    message = msg
    errorStatus = FULLY_DISCARDED
    end = System.currentTimeMillis
    done()
  }

  def report = FileReport(file.getName, message, loadedCount, discardedCount, begin, end)

  def traceRow(row : Array[String]) = "row " + filename +":" + line + " (" + row.deep + ")"
}
