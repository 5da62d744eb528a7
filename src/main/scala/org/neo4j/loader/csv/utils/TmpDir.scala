/*
 * Builds a uniquely named scratch directory in the working directory, with tmpcsv and tmpdb
 * subfolders, and copies a classpath CSV directory into tmpcsv during construction. cleanup
 * deletes the whole tree.
 */
package org.neo4j.loader.csv.utils

import java.io.File
import java.util.Random

import org.apache.commons.io.FileUtils

case class TmpDir (csvPath:String){

  private val rand = new Random()

  val currentDir = new File(".")
  /**
   * The name has the form <millis>_<random int>, which keeps instances created together apart.
   */
  val tmpPath = currentDir.getAbsolutePath + File.separator + System.currentTimeMillis() + "_" + rand.nextInt()
  val tmpDir = new File(tmpPath)

  val tmpDbPath = tmpPath  + File.separator + "tmpdb"
  val tmpCsvPath = tmpPath + File.separator + "tmpcsv"
  val tmpCsvDir = new File(tmpCsvPath)
  val tmpDbDir = new File(tmpDbPath)
  tmpDir.mkdir()
  tmpCsvDir.mkdir()
  tmpDbDir.mkdir()

  cloneToTmpDir(csvPath)

  def cloneToTmpDir(csvPath:String) : (File,File) = {

    // Creates the subfolders again if they were removed, because cleanDirectory fails on a missing
    // directory.
    if(!tmpCsvDir.exists()) tmpCsvDir.mkdir()
    if(!tmpDbDir.exists()) tmpDbDir.mkdir()

    cleanTempDirs

    val csvDirUrl =  getClass.getClassLoader.getResource(csvPath)
    if (csvDirUrl == null){
      println("Error:" + csvPath +" not found on classpath")
      throw new IllegalArgumentException(csvPath + " not found on classpath")
    }
    val csvDir = new File( csvDirUrl.toURI )

    // Copies the directory's contents into tmpCsvDir without keeping file dates.
    FileUtils.copyDirectory(csvDir, tmpCsvDir, false)

    (tmpCsvDir, tmpDbDir)
  }

  def cleanTempDirs: Unit ={
    FileUtils.cleanDirectory(tmpCsvDir)
    FileUtils.cleanDirectory(tmpDbDir)
  }

  def cleanup(): Unit = {
    FileUtils.deleteDirectory(tmpDir)
  }

}
