// Stand-in: scala-logging-slf4j for Scala 2.11 has LazyLogging but no Logging trait, which the
// loader's files mix in. This trait hands on to LazyLogging, so they log through SLF4J.
package com.typesafe.scalalogging.slf4j

trait Logging extends LazyLogging
