/*
 * Writes a load-test CSV at a fixed /tmp path with two header rows and then 10,000 one-column
 * rows, nodeA_1 through nodeA_10000.
 */
package org.neo4j.loader.csv.perf

import java.io.FileWriter

import au.com.bytecode.opencsv.CSVWriter

object GenerateCsvfiles {

  def main (args: Array[String] ): Unit = {
    basicNodes()
  }

  def basicNodes(): Unit = {
    val filename = "/tmp/BasicNode.node.csv"
    val w = new CSVWriter(new FileWriter(filename))
    val h1 = Array("@ref()")
    val h2 = Array("@index(BasicNode) name")
    w.writeNext(h1)
    w.writeNext(h2)
    for (i <- 1 to 10000) {
      val row = Array("nodeA_" + i )
      w.writeNext(row)
    }
    // Closing flushes the buffered rows into the file.
    w.close()
  }

}
