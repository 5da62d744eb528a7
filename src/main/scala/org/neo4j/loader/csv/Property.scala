/*
 * Describes one CSV header column as a typed property and turns raw cell text into values of that
 * type. The companion parses a header string with HeaderParser into one of three cases: plain,
 * constant-valued or indexed. Cast picks a conversion from the property's NeoType, splitting array
 * types on sep.
 */
package org.neo4j.loader.csv

import org.neo4j.loader.csv.NeoType._

object Property {
  /**
   * ParseResult.get throws when the string does not match annotedProp, so a malformed header fails
   * here rather than returning an empty result.
   */
  def apply(s: String): Property = HeaderParser.parseAll(HeaderParser.annotedProp, s).get
}

sealed abstract class Property {
  val name: String
  val dataType: NeoType
  val sep: String

  /**
   * Both checks are plain runtime type tests on the sealed subclasses.
   */
  def isConst: Boolean = this.isInstanceOf[ConstProperty]

  def isIndexed: Boolean = this.isInstanceOf[IndexedProperty]

  /**
   * Cast a string value into the type representation of this property
   *
   * @param s the string value to cast
   * @return a type corresponding to the NeoType encoded in this property
   *         (array types are split on the separator)
   */
  def cast(s: String): Any = dataType match {
    // Each numeric or boolean branch throws NumberFormatException or IllegalArgumentException on
    // bad text.
    case BOOLEAN => s.toBoolean
    // String.split treats sep as a regular expression, so with sep ";" the cell "true;false"
    // becomes Array(true, false).
    case BOOLEAN_ARRAY => s.split(sep) map {_.toBoolean}
    case BYTE => s.toByte
    case BYTE_ARRAY => s.split(sep) map {_.toByte}
    case SHORT => s.toShort
    case SHORT_ARRAY => s.split(sep) map {_.toShort}
    case INT => s.toInt
    case INT_ARRAY => s.split(sep) map {_.toInt}
    case LONG => s.toLong
    case LONG_ARRAY => s.split(sep) map {_.toLong}
    case FLOAT => s.toFloat
    case FLOAT_ARRAY => s.split(sep) map {_.toFloat}
    case DOUBLE => s.toDouble
    case DOUBLE_ARRAY => s.split(sep) map {_.toDouble}
    // Keeps only the first character, and throws on an empty string.
    case CHAR => s.toCharArray.head
    case CHAR_ARRAY => s.split(sep) map {_.toCharArray.head}
    case STRING => s
    case STRING_ARRAY => s.split(sep)
  }

  override def toString: String =
    s"name = $name, type = ${dataType.toString}, sep = $sep"
}

// ====================================================================================================================
// Property case classes
// ====================================================================================================================

case class SimpleProperty(name: String, dataType: NeoType, sep: String) extends Property {

  /**
   * Omitting the type defaults it to STRING.
   */
  def this(name: String, sep: String) {
    this(name, STRING, sep)
  }

  def this(p: Property, dataType: NeoType) {
    this(p.name, dataType, p.sep)
  }
}

case class ConstProperty(name: String, dataType: NeoType, sep: String, stringVal: String) extends Property {

  def this(name: String, sep: String, stringVal: String) {
    this(name, STRING, sep, stringVal)
  }

  def this(p: Property, stringVal: String) {
    this(p.name, p.dataType, p.sep, stringVal)
  }

  /**
   * Re-casts stringVal on every call, so a bad constant only fails when value or toString is used.
   */
  def value: Any = cast(stringVal)

  override def toString: String =
    s"${super.toString}, value = ${value.toString}\n"
}

case class IndexedProperty(name: String, dataType: NeoType, sep: String, index: String) extends Property {

  def this(name: String, sep: String, index: String) {
    this(name, STRING, sep, index)
  }

  def this(p: Property, index: String) {
    this(p.name, p.dataType, p.sep, index)
  }

  override def toString: String =
    s"${super.toString}, index = ${index.toString}\n"
}
