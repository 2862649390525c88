package io.prophecy.abinitio.xfr.ast

import io.prophecy.abinitio.xfr.parse.CustomCompiler
import org.junit.runner.RunWith
import org.scalatest.funsuite.AnyFunSuite
import org.scalatestplus.junit.JUnitRunner

@RunWith(classOf[JUnitRunner])
class PrettyPrinterTest extends AnyFunSuite {
  test("printDML of a compiled transform compiles again to the same tree") {
    val code =
      """out :: reformat(in) =
        |begin
        |  let decimal(10, 2) total = 0;
        |  for (i, i < in.n) total = (total + i) * 2;
        |  if (total != 10) out.big :1: 'y'; else out.big :: 'n';
        |  switch (in.kind) case "a", "b": out.k :: [vector 1, 2]; default: out.k :: [vector]; end
        |  out.d :: (date("YYYYMMDD"))in.d;
        |end;""".stripMargin
    val ast = CustomCompiler(code, Map.empty).right.get
    assert(CustomCompiler(PrettyPrinter.printDML(ast), Map.empty) == Right(ast))
  }
}
