/*
 * Stages a batch of CSV files and loads them into a Neo4j database. Building the manager moves
 * every .csv file directly inside the given directory into a new dataload_<timestamp>
 * subdirectory. It then sorts the moved files by suffix into node, relationship, node-delete and
 * relationship-delete groups. Each load method runs one group through each file's timedLoad and
 * returns the reports. dumpReport writes a report beside the staged files, and close closes every
 * file in all four groups.
 */
package org.neo4j.loader.csv

import java.io.{FileWriter, File}
import java.text.SimpleDateFormat
import java.util.Date

import com.typesafe.scalalogging.slf4j.Logging
import org.apache.commons.io.FileUtils
import org.apache.commons.io.filefilter.FileFilterUtils
import org.neo4j.graphdb.GraphDatabaseService

import scala.collection.JavaConversions

class FileManager(csvPath: String) extends Logging {
  logger.debug("Analyzing directory: "+csvPath)

  private val csvDir = new File(csvPath)
  // Construction fails here, before any directory is created or any file is moved.
  if (!csvDir.exists) {
    logger.error("directory " + csvPath + " does not exists")
    throw new IllegalArgumentException("directory " + csvPath + " does not exists")
  }

  import FileManager._
  /**
   * The timestamp has one-second resolution, so two managers built in the same second share one
   * staging directory; the branch below handles that case.
   */
  val df = new SimpleDateFormat("yyyy-MM-dd_HH_mm_ss")

  val timestamp = df.format(new Date())
  val timestampedCsvPath = csvPath + File.separator + "dataload_" + timestamp
  val timestampedCsvDir = new File(timestampedCsvPath)
  if (timestampedCsvDir.exists()) {
    logger.warn("Directory "+timestampedCsvPath+" already exists (probably because of 2 data loads triggered within the same second). Reusing existing directory.")
  } else {
    logger.debug("Create temporary dataload directory: "+timestampedCsvDir.getAbsolutePath)
    // The move below needs this directory to exist, because it is told not to create its
    // destination.
    timestampedCsvDir.mkdir()
  }
  // This must run before the four file lists below are set, because they list the staging
  // directory and not the original one.
  moveFilesToTimestampedDir

  val nodeFiles = getNodeFiles.map(f => new NodeFile(f))
  val relFiles = getRelFiles.map(f => new RelFile(f))
  val deleteNodeFiles = getDeleteNodeFiles.map(f => new DeleteNodeFile(f))
  val deleteRelFiles = getDeleteRelFiles.map(f => new DeleteRelFile(f))

  private def getNodeFiles = getFilesWithSuffix(NODE_FILE_EXTENSION)

  private def getRelFiles = getFilesWithSuffix(REL_FILE_EXTENSION)

  private def getDeleteNodeFiles = getFilesWithSuffix(DELETE_NODE_EXTENSION)

  private def getDeleteRelFiles = getFilesWithSuffix(DELETE_REL_EXTENSION)

  private def getFilesWithSuffix(suffix: String): List[File] = {
    import JavaConversions._
    val filter = FileFilterUtils.suffixFileFilter(suffix)
    // A null directory filter keeps the listing to the staging directory itself and skips its
    // subdirectories.
    FileUtils.listFiles(timestampedCsvDir, filter, null).toList
  }

  private def moveFilesToTimestampedDir: Unit = {
    val filter = FileFilterUtils.suffixFileFilter(CSV_FILE_EXTENSION)
    import JavaConversions._
    // Only files directly in csvDir are moved. A .csv file without one of the four group suffixes
    // is moved but joins no group.
    FileUtils.iterateFiles(csvDir, filter, null).foreach(f => {
      FileUtils.moveFileToDirectory(f, timestampedCsvDir, false)
    })
  }

  def loadFiles(graphDb: GraphDatabaseService, files: List[CsvFile]) = {
    files.withFilter(f => f.toDo).map(f => loadFile(graphDb, f))
  }

  def loadFile(graphDb: GraphDatabaseService, f: CsvFile): FileReport = {
    logger.debug("Loading file: "+f.filename)
    f.timedLoad(graphDb)
  }

  def loadNodeFiles(graphDb: GraphDatabaseService) = {
    loadFiles(graphDb, nodeFiles)
  }

  def loadRelFiles(graphDb: GraphDatabaseService) = {
    loadFiles(graphDb, relFiles)
  }

  def loadDeleteNodeFiles(graphDb: GraphDatabaseService) = {
    loadFiles(graphDb, deleteNodeFiles)
  }

  def loadDeleteRelFiles(graphDb: GraphDatabaseService) = {
    loadFiles(graphDb, deleteRelFiles)
  }

  def dumpReport(report: Report) = {
    // This replaces any report.txt already in the staging directory.
    val reportPath = timestampedCsvPath + File.separator + "report.txt"
    val file = new File(reportPath)
    val fw = new FileWriter(file)
    fw.write(report.toString)
    fw.close()
  }

  def close() = {
    nodeFiles.foreach(f => f.close())
    relFiles.foreach(f => f.close())
    deleteNodeFiles.foreach(f => f.close())
    deleteRelFiles.foreach(f => f.close())
  }

  def getLocation = timestampedCsvDir.getAbsolutePath
}

object FileManager {
  val CSV_FILE_EXTENSION: String = ".csv"
  /**
   * Suffixes are matched against the end of the file name, so a .node.delete.csv file matches
   * neither .node.csv nor .rel.csv and lands only in its delete group.
   */
  val NODE_FILE_EXTENSION: String = ".node.csv"
  val REL_FILE_EXTENSION: String = ".rel.csv"
  val DISCARDED_FILE_EXTENSION = ".discarded"
  val DELETE_NODE_EXTENSION: String = ".node.delete.csv"
  val DELETE_REL_EXTENSION: String = ".rel.delete.csv"

}
