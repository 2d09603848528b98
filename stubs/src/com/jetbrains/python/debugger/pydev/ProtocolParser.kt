// Stand-in for the Python plug-in's pydev protocol parser: values of <var name type qualifier value isContainer/> in an <xml> answer.
package com.jetbrains.python.debugger.pydev

import com.jetbrains.python.debugger.ArrayChunk
import com.jetbrains.python.debugger.PyDebugValue
import com.jetbrains.python.debugger.PyDebuggerException
import com.jetbrains.python.debugger.PyFrameAccessor
import com.jetbrains.python.debugger.values.DataFrameDebugValue
import org.w3c.dom.Element
import javax.xml.parsers.DocumentBuilderFactory

object ProtocolParser {
  private fun elements(text: String, tag: String): List<Element> {
    val xml = text.substring(text.indexOf("<xml>").takeIf { it >= 0 } ?: throw PyDebuggerException("No values in: $text"))
    val root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(xml.byteInputStream()).documentElement
    return (0 until root.getElementsByTagName(tag).length).map { root.getElementsByTagName(tag).item(it) as Element }
  }

  /**
   * Attribute values are taken as written, with no URL decoding, which the plug-in's parser
   * applies to them.
   */
  @JvmStatic
  fun parseValues(text: String, frameAccessor: PyFrameAccessor): List<PyDebugValue> = elements(text, "var").map { e ->
    val type = e.getAttribute("type")
    val qualifier = e.getAttribute("qualifier")
    val container = e.getAttribute("isContainer") == "True"
    if (type == "DataFrame") DataFrameDebugValue(e.getAttribute("name"), type, qualifier, e.getAttribute("value"), container, null, frameAccessor)
    else PyDebugValue(e.getAttribute("name"), type, qualifier, e.getAttribute("value"), container, null, false, e.getAttribute("isErrorOnEval") == "True", false, null, frameAccessor)
  }

  @JvmStatic
  fun parseValue(text: String, frameAccessor: PyFrameAccessor): PyDebugValue = parseValues(text, frameAccessor).firstOrNull() ?: throw PyDebuggerException(text)

  @JvmStatic
  fun parseArrayValues(text: String, frameAccessor: PyFrameAccessor): ArrayChunk = ArrayChunk(elements(text, "colHeader").map { ArrayChunk.ColHeader(it.getAttribute("label")) })
}
