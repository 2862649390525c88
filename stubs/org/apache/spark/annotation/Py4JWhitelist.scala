// Stand-in: a marker annotation that a vendor's Spark runtime ships and Spark 3.5 lacks.
// It carries no behaviour; it only lets the annotated methods compile.
package org.apache.spark.annotation

import scala.annotation.StaticAnnotation

class Py4JWhitelist extends StaticAnnotation
