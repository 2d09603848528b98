/*
 * Helpers for integration tests: temporary projects opened through Launcher and torn down with
 * their managed server, scoped system properties, captured standard output, and throwaway Python
 * environments. It also covers a notebook server process and small HTTP and notebook-JSON
 * builders. withSettings and captureOut restore global state in finally blocks, so they nest and
 * still restore after a failing block. venv and offlinePython are lazy, so each environment is
 * built at most once per JVM and shared by all tests.
 */
package com.intellij.jupyter.py

import com.intellij.execution.process.ProcessOutput
import com.intellij.ide.ProcessCloseConfirmation
import com.intellij.idea.Launcher
import com.intellij.jupyter.py.connections.managed.server.JupyterManagedServerService
import com.intellij.openapi.project.Project
import com.intellij.openapi.project.ProjectManager
import java.io.ByteArrayOutputStream
import java.io.PrintStream
import java.nio.file.Files
import java.nio.file.Path

/** Projects in temporary folders, opened as the launcher opens them, with the settings that the stand-in host reads. */
object TestProjects {
  fun <T> withSettings(vararg settings: Pair<String, String?>, block: () -> T): T {
    // Old values are saved before anything is set, so a property that was absent (null) is cleared
    // again on restore rather than set.
    val old = settings.map { (key, _) -> key to System.getProperty(key) }
    settings.forEach { (key, value) -> if (value == null) System.clearProperty(key) else System.setProperty(key, value) }
    try {
      return block()
    }
    finally {
      old.forEach { (key, value) -> if (value == null) System.clearProperty(key) else System.setProperty(key, value) }
    }
  }

  fun <T> withProject(files: Map<String, String> = emptyMap(), block: (Project, Path) -> T): T {
    val dir = Files.createTempDirectory("jupyter-py-test")
    // Parent folders are created first, so a name like "work/readme.txt" gets its subfolder.
    files.forEach { (name, text) -> Files.createDirectories(dir.resolve(name).parent); Files.writeString(dir.resolve(name), text) }
    val project = Launcher.openProject(dir)
    try {
      return block(project, dir)
    }
    finally {
      // The project's managed server is stopped and the stop awaited before the project is closed.
      val stop = JupyterManagedServerService.getInstance().stopOrDetach(Launcher.managedServer(project), ProcessCloseConfirmation.TERMINATE)
      kotlinx.coroutines.runBlocking { stop.join() }
      ProjectManager.getInstance().closeProject(project)
    }
  }

  /** What [block] prints. */
  fun captureOut(block: () -> Unit): String {
    val old = System.out
    val bytes = ByteArrayOutputStream()
    // Autoflush sends every print to the buffer; the captured text is echoed to the real output
    // after restore so it still appears in the test log.
    System.setOut(PrintStream(bytes, true))
    try {
      block()
    }
    finally {
      System.setOut(old)
    }
    return bytes.toString().also { print(it) }
  }

  /** A virtual environment over the system interpreter's packages, made once per run. */
  val venv: Path by lazy {
    val dir = Files.createTempDirectory("jupyter-py-venv").resolve("venv")
    // check throws IllegalStateException if venv creation fails, so the first test that reads venv
    // fails.
    check(ProcessOutput.run(listOf("/usr/bin/python3", "-m", "venv", "--system-site-packages", dir.toString())).exitCode == 0)
    dir
  }

  /**
   * An interpreter of a virtual environment of its own, whose pip installs only the small wheels made here:
   * pyyaml, jupyter, pandas, matplotlib and notebook, each an empty module.
   */
  val offlinePython: String by lazy {
    val dir = Files.createTempDirectory("jupyter-py-offline")
    val wheels = Files.createDirectories(dir.resolve("wheels"))
    for ((name, module) in listOf("pyyaml" to "yaml", "jupyter" to "jupyter_meta", "pandas" to "pandas", "matplotlib" to "matplotlib", "notebook" to "notebook")) {
      val distInfo = "$name-1.0.dist-info"
      val files = mapOf("$module/__init__.py" to "", "$distInfo/METADATA" to "Metadata-Version: 2.1\nName: $name\nVersion: 1.0\n",
                        "$distInfo/WHEEL" to "Wheel-Version: 1.0\nRoot-Is-Purelib: true\nTag: py3-none-any\n")
      // RECORD lists every file including itself, each line as "path,," with empty hash and size,
      // e.g. "yaml/__init__.py,,".
      java.util.zip.ZipOutputStream(Files.newOutputStream(wheels.resolve("$name-1.0-py3-none-any.whl"))).use { zip ->
        (files + ("$distInfo/RECORD" to (files.keys + "$distInfo/RECORD").joinToString("") { "$it,,\n" })).forEach { (path, text) ->
          zip.putNextEntry(java.util.zip.ZipEntry(path))
          zip.write(text.toByteArray())
        }
      }
    }
    check(ProcessOutput.run(listOf("/usr/bin/python3", "-m", "venv", dir.resolve("venv").toString())).exitCode == 0)
    val python = dir.resolve("python")
    // The wrapper points pip at the local wheel folder, forbids the package index and passes all
    // arguments to the venv's python, so installs succeed only for the five wheels above.
    Files.writeString(python, "#!/bin/sh\nPIP_FIND_LINKS=$wheels PIP_NO_INDEX=1 exec ${dir.resolve("venv/bin/python")} \"\$@\"\n")
    python.toFile().setExecutable(true)
    python.toString()
  }

  /** A notebook server in [dir] on a free loopback port with [token], stopped after [block]. */
  fun <T> withServer(dir: Path, token: String, environment: Map<String, String> = emptyMap(), block: (port: Int) -> T): T {
    val port = freePort()
    val process = ProcessBuilder("/usr/bin/python3", "-m", "notebook", "--no-browser", "--allow-root", "--port=$port", "--NotebookApp.token=$token")
      .directory(dir.toFile()).redirectErrorStream(true).also { it.environment().putAll(environment) }.start()
    try {
      // Blocks until the server prints its startup line; if output ends first, first throws
      // NoSuchElementException and finally still destroys the process.
      process.inputStream.bufferedReader().lineSequence().first { "is running at" in it }
      // A background thread keeps draining output so the server cannot stall on a full pipe while
      // block runs.
      Thread { runCatching { process.inputStream.readAllBytes() } }.start()
      return block(port)
    }
    finally {
      process.destroy()
      process.waitFor()
    }
  }

  fun waitFor(condition: () -> Boolean) {
    // Polls every 100 ms for up to 60 seconds and returns silently on timeout, so callers must
    // check the condition again.
    val end = System.currentTimeMillis() + 60_000
    while (!condition() && System.currentTimeMillis() < end) Thread.sleep(100)
  }

  /**
   * The socket closes at once, so the port is only likely free; another process may take it first.
   */
  fun freePort(): Int = java.net.ServerSocket(0).use { it.localPort }

  /** The status and body of `GET uri` (or another method) with the token. */
  fun get(uri: String, token: String, method: String = "GET"): Pair<Int, String> {
    val request = java.net.http.HttpRequest.newBuilder(java.net.URI(uri)).header("Authorization", "token $token")
      .method(method, java.net.http.HttpRequest.BodyPublishers.noBody()).build()
    val response = java.net.http.HttpClient.newHttpClient().send(request, java.net.http.HttpResponse.BodyHandlers.ofString())
    return response.statusCode() to response.body()
  }

  /** An nbformat 4 notebook of python cells, each (type, source). */
  fun notebook(vararg cells: Pair<String, String>): String = """{"cells": [${
    cells.joinToString(",") { (type, source) ->
      val outputs = if (type == "code") ""","execution_count":null,"outputs":[]""" else ""
      """{"cell_type":"$type","metadata":{},"source":${com.intellij.jupyter.core.jackson.writeValueAsString(source)}$outputs}"""
    }
  }], "metadata": {"kernelspec": {"display_name": "Python 3", "language": "python", "name": "python3"}}, "nbformat": 4, "nbformat_minor": 5}"""
}
