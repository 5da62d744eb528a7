package org.neo4j.loader.csv.perf

import java.io.File
import java.nio.file.Files

import org.apache.commons.io.FileUtils
import org.junit.Assert._
import org.junit.Test
import org.neo4j.loader.csv.Loader

class GenerateCsvfilesTest {
  @Test def theGeneratedFileLoads(): Unit = {
    GenerateCsvfiles.main(Array())
    // The loader moves every .csv out of its folder, so it is given a copy, never /tmp itself.
    val dir = Files.createTempDirectory("generated").toFile
    try {
      FileUtils.copyFileToDirectory(new File("/tmp/BasicNode.node.csv"), dir)
      Loader.main(Array(dir + "/db", dir.getPath))
      val dataload = dir.listFiles.find(_.getName.startsWith("dataload_")).get
      val report = FileUtils.readFileToString(new File(dataload, "report.txt"), "UTF-8")
      assertTrue(report, report.contains("BasicNode.node.csv: load is complete: 10000 loaded successfully, 0 discarded"))
    } finally FileUtils.deleteDirectory(dir)
  }
}
