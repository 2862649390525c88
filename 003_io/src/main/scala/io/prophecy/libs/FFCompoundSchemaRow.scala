/*
 * Turns a compound schema entry (struct, struct array or union) back into text by wrapping the
 * text of each child row in record/union … end lines. It also derives the entry's form, size and
 * length from the kind of compound and from its children.
 */
package io.prophecy.libs

case class FFCompoundSchemaRow(compound: FFCompoundType, rows: Seq[FFSchemaRow]) extends FFSchemaRow {

  def toScala: String = s"FFCompoundSchemaRow(${compound.toScala}, ${rows.map(row => row.toScala)})"

  override def toString(): String = {
    compound match {
      case compound: FFStructType =>
        // The name, when present, goes between end and the closing semicolon.
        if (compound.name1 == "") // Empty StructType name is used to print record
          "record\n" +
          rows.map(row => row.toString()).mkString("\n") +
            "\nend ;"
        else
          "record\n" +
          rows.map(row => row.toString()).mkString("\n") +
            "\nend " + compound.name1 + " ;"
      // The bound comes from arraySizeInfo, so a missing size prints as "end[] name ;".
      case compound: FFStructArrayType =>
        "record\n" +
        rows.map(row => row.toString()).mkString("\n") +
          "\nend[" + compound.arraySizeInfo.getOrElse("") + "] " + compound.name1 + " ;"
      case compound: FFUnionType =>
        compound.name match {
          case Some(name) =>
            "union\n" +
            rows.map(row => row.toString()).mkString("\n") +
              "\nend " + name + " ;"
          case None =>
            "union\n" +
            rows.map(row => row.toString()).mkString("\n") +
              "\nend ;"
        }
      // Any other compound kind throws here instead of producing text.
      case other => throw new Exception(s"${other} type not supported in Compound Schema")
    }
  }

  def getForm(): String = {
    compound match {
      case _: FFStructArrayType => "vector"
      case _: FFStructType      => "record"
      case _: FFUnionType       => "union"
      case _                    => "record"
    }
  }

  override def getSize: String = {
    compound match {
      // Arrays report "-1" for both size and length. Otherwise the size is the sum of the child
      // sizes, so children of "4" and "8" give "12", and a non-numeric child size makes toInt
      // throw.
      case _: FFStructArrayType => "-1"
      case _                    => rows.map(_.getSize.toInt).sum.toString
    }
  }

  override def getLength: String = {
    compound match {
      case _: FFStructArrayType => "-1"
      case _                    => rows.length.toString
    }
  }

}
