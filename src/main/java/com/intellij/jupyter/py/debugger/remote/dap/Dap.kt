/*
 * Kotlin shapes of the Debug Adapter Protocol messages. Each request class fixes its own command
 * string and carries a sequence number and an arguments object. The type field comes from a
 * default getter that no class here overrides, so it is always "request". Each response type wraps
 * its fields in a nested Body, matching the "body" object of a protocol answer.
 */
package com.intellij.jupyter.py.debugger.remote.dap

// The Debug Adapter Protocol messages that the remote debugger sends through the kernel's debug requests, and the answers it reads.

interface Request {
  /**
   * The request's number; by the protocol, the answer repeats it as its request_seq.
   */
  val seq: Int
  val type: String get() = "request"
  val command: String
  /**
   * Either a typed arguments object or null; ThreadRequestImpl sends null because the threads
   * command takes no arguments.
   */
  val arguments: Any?
}

/**
 * Asks for 1-based lines and columns and for plain file paths, so every StackFrame.line read later
 * is 1-based; JupyterRemotePositionConverter subtracts 1 from the line for that reason.
 */
class InitializeRequest(override val seq: Int, clientID: String, clientName: String, adapterID: String) : Request {
  override val command = "initialize"
  override val arguments = mapOf("clientID" to clientID, "clientName" to clientName, "adapterID" to adapterID, "pathFormat" to "path",
                                 "linesStartAt1" to true, "columnsStartAt1" to true, "supportsVariableType" to true)
}

interface AttachRequestArguments {
  val __restart: Any?
}

/**
 * From here on, each class only binds its command name to a typed arguments class of its own.
 */
class AttachRequestImpl(override val seq: Int, override val arguments: AttachRequestArguments) : Request { override val command = "attach" }
class ConfigurationDoneRequestImpl(override val seq: Int, override val arguments: Any?) : Request { override val command = "configurationDone" }
class ThreadRequestImpl(override val seq: Int) : Request { override val command = "threads"; override val arguments: Any? = null }
/**
 * Its answer is read as DumpCellResponse, whose sourcePath names the file that holds the dumped
 * code.
 */
class DumpCellRequest(override val seq: Int, override val arguments: DumpCellRequestArguments) : Request { override val command = "dumpCell" }
class ContinueRequestImpl(override val seq: Int, override val arguments: ContinueArgumentsImpl) : Request { override val command = "continue" }
class DisconnectRequestImpl(override val seq: Int, override val arguments: DisconnectArgumentsImpl) : Request { override val command = "disconnect" }
class EvaluateRequestImpl(override val seq: Int, override val arguments: EvaluateArgumentsImpl) : Request { override val command = "evaluate" }
class NextRequestImpl(override val seq: Int, override val arguments: NextArgumentsImpl) : Request { override val command = "next" }
class ScopesRequestImpl(override val seq: Int, override val arguments: ScopesArgumentsImpl) : Request { override val command = "scopes" }
class SetBreakpointsRequestImpl(override val seq: Int, override val arguments: SetBreakpointsArgumentsImpl) : Request { override val command = "setBreakpoints" }
class SetVariableRequestImpl(override val seq: Int, override val arguments: SetVariableArgumentsImpl) : Request { override val command = "setVariable" }
class StackTraceRequestImpl(override val seq: Int, override val arguments: StackTraceArgumentsImpl) : Request { override val command = "stackTrace" }
class StepInRequestImpl(override val seq: Int, override val arguments: StepInArgumentsImpl) : Request { override val command = "stepIn" }
class StepInTargetsRequestImpl(override val seq: Int, override val arguments: StepInTargetsArgumentsImpl) : Request { override val command = "stepInTargets" }
class VariablesRequestImpl(override val seq: Int, override val arguments: VariablesArgumentsImpl) : Request { override val command = "variables" }

data class DumpCellRequestArguments(val code: String)
data class ContinueArgumentsImpl(val threadId: Int)
/**
 * restart defaults to false, so a plain disconnect carries only terminateDebuggee.
 */
data class DisconnectArgumentsImpl(val terminateDebuggee: Boolean, val restart: Boolean = false)
data class EvaluateArgumentsImpl(val expression: String, val frameId: Int, val context: String)
data class NextArgumentsImpl(val threadId: Int)
data class ScopesArgumentsImpl(val frameId: Int)
data class SourceImpl(val path: String? = null, val name: String? = null)
data class SourceBreakpointImpl(val line: Int)
/**
 * Sends the whole list of breakpoints for one source; by the protocol it replaces that source's
 * earlier breakpoints, so an empty list clears them.
 */
data class SetBreakpointsArgumentsImpl(val source: SourceImpl, val breakpoints: List<SourceBreakpointImpl>, val sourceModified: Boolean)
data class SetVariableArgumentsImpl(val variablesReference: Int, val name: String, val value: String)
/**
 * Asks for levels frames, starting at index startFrame; for example, 0 and 20 give the top twenty
 * frames.
 */
data class StackTraceArgumentsImpl(val threadId: Int, val startFrame: Int, val levels: Int)
/**
 * A null targetId steps into the default target; otherwise the id comes from a StepInTarget of a
 * stepInTargets answer.
 */
data class StepInArgumentsImpl(val threadId: Int, val targetId: Int? = null)
data class StepInTargetsArgumentsImpl(val frameId: Int)
data class VariablesArgumentsImpl(val variablesReference: Int)

/**
 * variablesReference is passed on to a variables request to list the scope's variables.
 */
data class Scope(val name: String, val variablesReference: Int)
data class StackFrame(val id: Int, val name: String, val line: Int, val source: SourceImpl? = null)
/**
 * A variablesReference of 0, the default, means the value has no children;
 * JupyterRemotePyDebugValue treats only values above 0 as containers.
 */
data class Variable(val name: String, val value: String, val type: String? = null, val variablesReference: Int = 0)
data class ThreadInfo(val id: Int, val name: String)
data class StepInTarget(val id: Int, val label: String)

/**
 * The nested Body classes mirror the JSON shape {"body": {...}}, so each answer is read straight
 * from the whole message.
 */
data class DumpCellResponse(val body: Body) { data class Body(val sourcePath: String) }
data class EvaluateResponseImpl(val body: Body) { data class Body(val result: String, val type: String? = null, val variablesReference: Int = 0) }
data class ScopesResponseImpl(val body: Body) { data class Body(val scopes: List<Scope>) }
data class StackTraceResponseImpl(val body: Body) { data class Body(val stackFrames: List<StackFrame>) }
data class StepInTargetsResponseImpl(val body: Body) { data class Body(val targets: List<StepInTarget>) }
/**
 * An event, not an answer: reason and threadId say what happened to which thread.
 */
data class ThreadEventImpl(val body: Body) { data class Body(val reason: String, val threadId: Int) }
data class ThreadResponseImpl(val body: Body) { data class Body(val threads: List<ThreadInfo>) }
data class VariablesResponseImpl(val body: Body) { data class Body(val variables: List<Variable>) }
