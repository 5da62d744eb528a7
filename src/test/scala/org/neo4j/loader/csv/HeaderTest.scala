/*
 * Tests header parsing from single cells up to whole headers. A `Property` is built from one
 * header cell, and its annotations pick an indexed, const or simple property. Its `cast` turns a
 * raw string into a value of the declared type. `NodeHeader` and `RelHeader` take a filename, the
 * annotation line and the column line, and they reject malformed layouts with a `SyntaxException`.
 */
package org.neo4j.loader.csv

import org.junit.Assert._
import org.junit.Test

class HeaderTest {
  /**
   * Runs the by-name block and passes only if it throws `SyntaxException`. Without the exception,
   * `fail` raises an `AssertionError`, which the catch does not match, so the test fails. Any
   * other exception also propagates.
   */
  private def fails(f: => Any): Unit =
    try { f; fail("expected a SyntaxException") } catch { case e: SyntaxException => }

  @Test def parsesEachAnnotation(): Unit = {
    // The expected values show a default separator of ";" and a default type of STRING. `@from`
    // and `@to` build the same `IndexedProperty` as `@index`.
    assertEquals(IndexedProperty("id", NeoType.LONG, ";", "users"), Property("@index(users) @type(Long) id"))
    assertEquals(IndexedProperty("id", NeoType.STRING, ";", "users"), Property("@from(users) id"))
    // Spaces inside the parentheses are trimmed, so "( users )" gives the index name "users".
    assertEquals(IndexedProperty("id", NeoType.STRING, ";", "users"), Property("@to( users ) id"))
    assertEquals(ConstProperty("n", NeoType.INT, ";", "42"), Property("@const(42) @type(Integer) n"))
    assertEquals(SimpleProperty("tags", NeoType.STRING_ARRAY, ";"), Property("@type(string_array) tags"))
    // Surrounding spaces are trimmed from the name, but an inner space is kept.
    assertEquals(SimpleProperty("my name", NeoType.STRING, ";"), Property("  my name "))
    fails(Property("@type(nosuch) n"))
  }

  @Test def castsValuesToTheirTypes(): Unit = {
    assertEquals(42, Property("@type(int) n").cast("42"))
    assertEquals(true, Property("@type(boolean) b").cast("true"))
    // A char column keeps only the first character, so "abc" becomes 'a'.
    assertEquals('a', Property("@type(char) c").cast("abc"))
    assertEquals(7.toByte, Property("@type(byte) b").cast("7"))
    // Array types split on the ";" separator, so "1;2" becomes two elements of the element type.
    assertArrayEquals(Array[Byte](1, 2), Property("@type(byte_array) b").cast("1;2").asInstanceOf[Array[Byte]])
    assertArrayEquals(Array(1L, 2L), Property("@type(long_array) n").cast("1;2").asInstanceOf[Array[Long]])
    assertArrayEquals(Array[AnyRef]("a", "b"), Property("@type(string_array) s").cast("a;b").asInstanceOf[Array[AnyRef]])
    // A const value is cast to its declared type, so "42" is stored as an Int rather than a
    // string.
    assertEquals(42, Property("@const(42) @type(int) n").asInstanceOf[ConstProperty].value)
  }

  @Test def nodeHeaderTakesItsUniqueIndexFromTheFirstColumn(): Unit = {
    val header = new NodeHeader("f", Array("@ref()", "@const(x) kind", "name"), Array("@index(users) id", "name"))
    assertEquals("users", header.uniqueIndexName)
    assertEquals("id", header.uniqueIndexKey)
    assertEquals(List("kind"), header.constProperties.map(_.name).toList)
    // A row with fewer values than there are columns is invalid.
    assertTrue(header.isValidRow(Array("u1", "Alice")))
    assertFalse(header.isValidRow(Array("u1")))

    // `@index` on any column but the first is rejected, as are `@rel` in a node header and null
    // header lines.
    fails(new NodeHeader("f", Array("@ref()"), Array("id", "@index(users) name")))
    fails(new NodeHeader("f", Array("@rel(X)"), Array("@index(users) id")))
    fails(new NodeHeader("f", null, null))
  }

  @Test def relHeaderNeedsFromAndToColumns(): Unit = {
    val header = new RelHeader("f", Array("@rel(KNOWS)"), Array("@from(users) id", "@to(people) key", "since"))
    assertEquals("users", header.fromIndexName)
    assertEquals("people", header.toIndexName)
    // The unique index name joins the from index, the relationship type and the to column's name:
    // "users" + "KNOWS" + "key".
    assertEquals("users KNOWS key", header.uniqueIndexName)

    fails(new RelHeader("f", Array("@rel()"), Array("@from(users) id", "@to(users) id")))
    // A relationship header fails when its second column lacks `@to`, or when that column is
    // absent altogether.
    fails(new RelHeader("f", Array("@rel(KNOWS)"), Array("@from(users) id", "name")))
    fails(new RelHeader("f", Array("@rel(KNOWS)"), Array("@from(users) id")))
  }
}
