package org.neo4j.loader.csv

import util.matching.Regex
import util.parsing.combinator._
import com.typesafe.scalalogging.slf4j.Logging
import Configuration._

object Header {
  val refMatcher = """@ref\((.*)\)""".r
  val relMatcher = """@rel\((.*)\)""".r
  /**
   * The other annotations use "(.+?)" and need at least one character inside the parentheses.
   */
  val fromMatcher = """@from\((.+?)\)""".r
  val toMatcher = """@to\((.+?)\)""".r
  val constMatcher = """@const\((.+?)\)""".r
  val indexMatcher = """@index\((.+?)\)""".r
  val typedMatcher = """@type\((.+?)\)""".r
  /**
   * Greedy and unanchored at the end, so it takes the rest of the input. The property name must
   * therefore come last.
   */
  val propMatcher = """(.+)""".r
}

/**
 * Represents a header line, once it has been parsed.
 */
@throws(classOf[SyntaxException])
abstract class Header extends Logging {

  /**
   * Parse regular (non-const) properties
   */
  protected def parseProperties(a: Array[String]) : Array[Property] = a.map(Property(_))

  /**
   * Parse const properties
   */
  protected def parseConstProperties(a: Array[String]) = {

    val p = a.map(Property(_))

    // We could use collect instead, but we want to display a warning for properties that are ignored
    p.filter(isFixed).map(_.asInstanceOf[ConstProperty])
  }

  /**
   * Logs a warning for each non-const entry, and the filter keeps only const ones, so the cast to
   * ConstProperty cannot fail.
   */
  private def isFixed(p: Property) = {
    if (!p.isConst) logger.warn(s"In file: $filename, property: $p is defined on the first line, but is not const. It is ignored. Only const properties are allowed on the first header line.")
    p.isConst
  }

  /**
   * Just informative: try to make sense of a header as a string
   */
  override def toString = {
    s"Properties: ${properties.toList}\nFixed Properties: ${constProperties.toList}"
  }

  /**
   * Checks if a given row of data is valid, given the current header definition.
   */
  def isValidRow(row: Array[String]) = {
    // A null row gives false instead of throwing. The row must have exactly one cell per declared
    // column.
    row != null && properties != null && row.length == properties.length
  }

  /**
   * These are vals set in the subclass constructors, so they are null while Header's own
   * constructor runs.
   */
  protected val properties: Array[Property]
  protected val filename: String
  protected val constProperties: Array[ConstProperty]
}

/**
 * Parser for a single header line.
 */
object HeaderParser extends RegexParsers with Logging {

  val defaultSeparator = arraySeparator

  /**
   * Helper: creates a parser that matches a regular expression, and extracts the matching groups
   */
  def regexMatch(r: Regex): Parser[Regex.Match] = new Parser[Regex.Match] {
    def apply(in: Input) = {
      val source = in.source
      val offset = in.offset
      // Matching starts after leading whitespace, so match offsets are relative to start, not
      // offset.
      val start = handleWhiteSpace(source, offset)
      (r findPrefixMatchOf (source.subSequence(start, source.length))) match {
        case Some(matched) =>
          // The input advances past the skipped whitespace plus the match. For example, offset 0,
          // two spaces and a match ending at 10 drop 12.
          Success(matched, in.drop(start + matched.end - offset))
        case None =>
          if (in == null) Failure("string matching regex "+r+" expected but input was null", in)
          else Failure("string matching regex `"+r+"' expected but `"+in.first+"' found", in.drop(start - offset))
      }
    }
  }

  /** Parse a property with its optional annotations, such as:
   *  @index(user) @type(Integer) name  => a property of type integer, indexed
   * */
  def annotedProp: Parser[Property] = {
    // typedProp must stay last. Its "(.+)" would otherwise consume the annotation text as a
    // property name.
    fromClause | toClause | indexClause | constClause | typedProp
  }

  /** Indexed clauses (@from, @to, @index), followed by a possibly typed property */
  def fromClause : Parser[Property] = from ~ typedProp ^^  {
    case (f~p) => new IndexedProperty(p, f)
  }
  def toClause : Parser[Property] = to ~ typedProp ^^  {
    case (t~p) => new IndexedProperty(p, t)
  }
  def indexClause : Parser[Property] = index ~ typedProp ^^  {
    case (t~p) => new IndexedProperty(p, t)
  }

  /** A constant property */
  def constClause : Parser[Property] = const ~ typedProp ^^  {
    case (v~p) => new ConstProperty(p, v)
  }

  /** A property with an optional explicit type */
  def typedProp = opt(typed) ~ propClause ^^ {
    // Only an explicit @type sets the type. Without one, the property from propClause is returned
    // unchanged.
    case Some(t) ~ p => new SimpleProperty(p, NeoType.fromName(t))
    case None ~ p => p
  }

  /** A regular property with the default separator */
  def propClause : Parser[Property] = prop ^^  {
    case p => new SimpleProperty(p, defaultSeparator)
  }

  // Here is the list of tokens that we need to recognize
  def ref : Parser[String] =      regexMatch(Header.refMatcher)    ^^ {_.group(1).trim}
  def rel : Parser[String] =      regexMatch(Header.relMatcher)    ^^ {_.group(1).trim}
  def from : Parser[String] =     regexMatch(Header.fromMatcher)   ^^ {_.group(1).trim}
  def to : Parser[String] =       regexMatch(Header.toMatcher)     ^^ {_.group(1).trim}
  def const : Parser[String] =    regexMatch(Header.constMatcher)  ^^ {_.group(1).trim}
  def index : Parser[String] =    regexMatch(Header.indexMatcher)  ^^ {_.group(1).trim}
  def typed : Parser[String] =    regexMatch(Header.typedMatcher)  ^^ {_.group(1).trim}
  def prop  : Parser[String] =    regexMatch(Header.propMatcher)   ^^ {_.matched.trim}

}

/**
 * Represents a Node file: the first line of the this file must start with a @ref() that may
 * match a @rel() from the relationship file that "owns" this file. The first column header must
 * have an associated index, which is used as a unique index used to carry the node identity.
 */
class NodeHeader(name: String, firstLine: Array[String], secondLine: Array[String]) extends Header {

  import Header._
  /**
   * Must be assigned before parseConstProperties, whose warning reads filename.
   */
  val filename = name

  // Guarantees firstLine(0) exists. An empty second line is caught below, at the column count
  // check.
  if (firstLine==null || secondLine==null || firstLine.length < 1)
    throw new SyntaxException(s"Node file $filename: missing header lines", 1)

  /**
   * The first line contains a @ref(rel_name) linking it to a previously defined relationship
   * in the relationship file
   */
  val linkToRef = firstLine(0) match {
    case refMatcher(relName) => relName
    case _ => throw new SyntaxException(s"Node file $filename: first line does not contain a valid @ref() directive.", 1)
  }

  val mustLinkToRef = linkToRef != ""

  /**
   * Optional fixed properties can be placed after the link
   */
  val constProperties = parseConstProperties(firstLine.drop(1))


  /**
   * The second line is just a regular column header (including possible annotations)
   */
  val properties = parseProperties(secondLine)

  if (properties.length == 0)
    throw new SyntaxException(s"Node file $filename: could not find columns definitions (second header line).", 2)

  // This check is what makes the IndexedProperty cast below hold.
  if (!properties(0).isIndexed)
    throw new SyntaxException(s"Node file $filename: the first column is reserved for a unique index (header must contain an @index annotation)", 2)

  /**
   * Unlike relationships, we only need a single index entry.
   */
  val uniqueIndexName = properties(0).asInstanceOf[IndexedProperty].index
  val uniqueIndexKey = properties(0).name

  override def toString = {
    "Node header for: "+filename+"\nFirst Line = "+ firstLine.toList + "\nSecond Line = " + secondLine.toList + "\nFixed Properties = "+constProperties.toList+"\nProperties = "+properties.toList+"\n"
  }
}

/**
 * Represents a Rel file: the first line must define a @rel(<rel_name>) that will be used to
 * reference the relationship from the node files. The second line will define the columns,
 * and must have @from and @to annotations in the first 2 columns.
 */
class RelHeader(name: String, firstLine: Array[String], secondLine: Array[String]) extends Header {

  import Header._
  val filename = name

  // This message is thrown without a line number, unlike the later checks.
  if (firstLine==null || secondLine==null || firstLine.length < 1 || secondLine.length < 2)
    throw new SyntaxException(s"Rel file $filename: missing @from or @to header annotation")

  /**
   * The first line must  contain a @rel(<rel_name>) that will be used to
   * reference the relationship from the node files.
   */
  val relName = firstLine(0) match {
    // Unlike @ref(), an empty relationship name is rejected.
    case relMatcher(r) if (r!= "") => r
    case _ => throw new SyntaxException(s"Rel file $filename: first line does not contain a valid @rel() directive.", 1)
  }

  /**
   * Optional fixed properties can be placed after the link
   */
  val constProperties = parseConstProperties(firstLine.drop(1))

  /**
   * The second line contains a column header with mandatory @from and @to in the first 2 columns.
   */
  val properties = parseProperties(secondLine)

  // Any indexed annotation passes here. This check is what makes the casts to IndexedProperty
  // below hold.
  if (properties.length < 2 || !properties(0).isIndexed || !properties(1).isIndexed){
    val msg = s"Rel file $filename: a relationship file must contain valid @from and @to annotations on the second line."
    logger.error(msg)
    throw new SyntaxException(msg, 1)
  }

  /**
   * Index names and keys of the start and end nodes.
   */
  val fromIndexName = properties(0).asInstanceOf[IndexedProperty].index.trim
  val toIndexName = properties(1).asInstanceOf[IndexedProperty].index.trim
  val fromKeyName = properties(0).name.trim
  val toKeyName = properties(1).name.trim
  /**
   * For example, fromIndexName "users", relName "KNOWS" and toKeyName "id" give "users KNOWS id".
   */
  val uniqueIndexName = s"$fromIndexName $relName $toKeyName"


  override def toString = {
    "Rel header for: "+name+"\nFirst Line = "+ firstLine.toList + "\nSecond Line = " + secondLine.toList + "\nFixed Properties = "+constProperties.toList+"\nProperties = "+properties.toList+"\n"
  }
}
