package org.neo4j.loader.csv

class SyntaxException(message: String, line: Int, cause: Throwable)
  extends RuntimeException(message, cause) {

  def this(message: String, line: Int) = this(message, line, null)

  def this(message: String) = this(message, 0, null)

  /**
   * Callers reading getMessage get the line number along with the text.
   */
  override def getMessage(): String = {
    toString
  }

  override def toString: String = {
    "Syntax error at line: " + line + ":\n" + message + "\n"
  }
}
