/*
 * Writes a value to this resource's file, forces it to disk with fd.sync and closes the stream, as
 * a resumable method whose state lives in a WriteFileFrame. Label 0 opens the file and writes;
 * label 1 reuses the stored stream. A write or sync failure skips the sync, is rethrown, and is
 * passed to Closeables.closeFinally.
 */
package unnamed

import java.io.File
import java.io.FileOutputStream

class DurableFileWriter(file: File) : ScopedResource(file) {

  // Writes the value to the file and syncs it to disk before the stream is closed.
  fun writeFile(value: Any?, continuation: Continuation?): Any? {
    // A passed WriteFileFrame is reused only when its label carries the sign-bit flag, which is
    // cleared here; any other continuation gets a new frame wrapping it.
    val frame: WriteFileFrame =
      if (continuation is WriteFileFrame && (continuation.label and Int.MIN_VALUE) != 0) {
        continuation.label -= Int.MIN_VALUE
        continuation
      } else {
        WriteFileFrame(this, continuation)
      }
    val outcome = frame.result
    val state = frame.label
    val unit = Unit
    val stream: FileOutputStream
    val target: FileOutputStream
    var failure: Throwable? = null
    if (state != 0) {
      if (state != 1) {
        error("call to 'resume' before 'invoke' with coroutine")
        return null
      }
      target = frame.syncTarget
      stream = frame.stream
      try {
        ResultSupport.throwOnFailure(outcome)
      } catch (t: Throwable) {
        failure = t
      }
    } else {
      ResultSupport.throwOnFailure(outcome)
      if (closed.get()) {
        error("This scope has already been closed.")
        return null
      }
      target = FileOutputStream(file)
      stream = target
      try {
        val sink = OutputWrapper(1, target)
        // Stored before label becomes 1 so a resumed call finds the same stream to sync and close.
        frame.stream = target
        frame.syncTarget = target
        frame.label = 1
        ValueWriter.writeTo(value, sink)
      } catch (t: Throwable) {
        failure = t
      }
    }
    if (failure == null) {
      try {
        target.fd.sync()
      } catch (t: Throwable) {
        failure = t
      }
    }
    val error = failure
    if (error == null) {
      Closeables.closeFinally(stream, null)
      return unit
    }
    try {
      throw error
    } finally {
      Closeables.closeFinally(stream, error)
    }
  }
}
