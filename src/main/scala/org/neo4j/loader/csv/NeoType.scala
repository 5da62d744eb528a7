package org.neo4j.loader.csv

/**
 * The Neo4j property types a column can be given with @type(...).
 */
object NeoType extends Enumeration {
  type NeoType = Value
  val BOOLEAN, BOOLEAN_ARRAY, BYTE, BYTE_ARRAY, SHORT, SHORT_ARRAY, INT, INT_ARRAY, LONG, LONG_ARRAY,
    FLOAT, FLOAT_ARRAY, DOUBLE, DOUBLE_ARRAY, CHAR, CHAR_ARRAY, STRING, STRING_ARRAY = Value

  /**
   * Takes a type name in any case, and "Integer" for INT; an unknown name is a header syntax error.
   */
  def fromName(name: String): NeoType = {
    val upperName = if (name.equalsIgnoreCase("Integer")) "INT" else name.toUpperCase
    values.find(_.toString == upperName).getOrElse(throw new SyntaxException(s"Unknown type: $name"))
  }
}
