/*
 * Loads the csv-loader settings once, when the object is first used, checks them against the
 * reference defaults, and exposes the field separator, report flag, array separator and bulk
 * commit size as vals that the loaders read.
 */
package org.neo4j.loader.csv

import com.typesafe.config.ConfigFactory

object Configuration extends com.typesafe.scalalogging.slf4j.Logging {
  val CONF_NAME = "csv-loader"
  val PROP_SEPARATOR = s"$CONF_NAME.separator"
  val PROP_DUMP_REPORT = s"$CONF_NAME.dumpReport"
  val PROP_ARRAY_SEPARATOR = s"$CONF_NAME.arraySeparator"
  val PROP_COMMIT_BULK = s"$CONF_NAME.bulkCommit"

  val conf = ConfigFactory.load(CONF_NAME)
  // Throws at startup if any csv-loader setting is missing or has a different type than in the
  // reference configuration.
  conf.checkValid(ConfigFactory.defaultReference(), CONF_NAME)

  val separatorA = conf.getString(PROP_SEPARATOR).toArray
  /**
   * Only the first character is kept, so a separator of ";;" gives ';'.
   */
  val separator = separatorA(0)
  val dumpReport = conf.getBoolean(PROP_DUMP_REPORT)
  val arraySeparator = conf.getString(PROP_ARRAY_SEPARATOR)
  val bulkCommit = conf.getInt(PROP_COMMIT_BULK)

  // This runs after every val above is set, so the logged text shows loaded values rather than
  // defaults.
  logger.debug(Configuration.toString)

  override def toString(): String = {
    s"""Current configuration:
$PROP_SEPARATOR = $separator
$PROP_DUMP_REPORT = $dumpReport
$PROP_ARRAY_SEPARATOR = $arraySeparator
$PROP_COMMIT_BULK = $bulkCommit
"""
  }
}
