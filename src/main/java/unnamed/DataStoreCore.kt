/*
 * Keeps one serialized value in a file behind a single-consumer actor. Callers enqueue an
 * ActorMessage, and handleMessage's MessageHandling frame loads the file and runs the migrations
 * before its first transform. TransformWrite applies the transform, skips writing when the result
 * equals the current value, and otherwise writes through a DurableFileWriter before replacing
 * current. Migrations reuse TransformWrite through the api object with notifyObservers false, and
 * MigrationRun steps through them one suspension at a time.
 */
package unnamed

import java.io.Closeable
import java.io.File
import java.io.FileOutputStream
import java.io.ObjectInputStream
import java.io.ObjectOutputStream
import java.io.OutputStream
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED
import kotlin.jvm.internal.Ref

/**
 * A value kept in a file. Every update goes through the store's actor, one at a time: the
 * transform runs on the current data and a changed value is written, synced and published.
 * The file is read, and the migrations run, when the first message is handled.
 */
class DataStoreCore(
  @JvmField val file: File,
  @JvmField val scope: CoroutineScopeRef,
  @JvmField val migrations: List<SuspendFunction2>,
  private val defaultValue: Any?,
) {
  @JvmField
  val updates = UpdateFlow()
  private val version = VersionState()
  private val actor = MessageActor(scope, ResumableLambda(this, null, 2))
  /**
   * Set only after the file was read and every migration succeeded; a failed migration leaves it
   * false, so the next message reads the file and migrates again.
   */
  @Volatile
  internal var initialized = false
  @Volatile
  internal var current = VersionedData(0, 0, defaultValue)

  /** Applies migrations straight to the data, without the actor, and writes unobserved. */
  internal val api = object : InitializerApi {
    // The frame runs at once with the caller's continuation, so a MigrationRun gets the new value
    // back directly or by resumption.
    override fun updateData(transform: SuspendFunction2, continuation: Continuation?): Any? =
      TransformWrite(this@DataStoreCore, transform, false, continuation).invokeSuspend(Unit)
  }

  fun versionState(): VersionState = version

  /** Sends the transform to the actor; the continuation gets the new value, or the failure. */
  fun updateData(transform: SuspendFunction2, continuation: Continuation): Any? {
    // Answers COROUTINE_SUSPENDED whenever offer returns; the new value or failure reaches the
    // continuation only once the actor has handled the message.
    actor.offer(ActorMessage(transform, continuation))
    return COROUTINE_SUSPENDED
  }

  fun handleMessage(message: ActorMessage?, continuation: Continuation?): Any? =
    MessageHandling(this, message!!, continuation).invokeSuspend(Unit)

  internal fun readFile() {
    // A missing file yields the default value; otherwise Java serialization reads it back as
    // ValueWriter wrote it, and a read failure reaches the message's continuation as a
    // FailureResult.
    val value = if (file.exists()) ObjectInputStream(file.inputStream()).use { it.readObject() } else defaultValue
    current = VersionedData(value?.hashCode() ?: 0, version.counter.get(), value)
  }
}

/** handleMessage's frame: first reads the file and migrates, then applies the message. */
class MessageHandling(
  private val store: DataStoreCore,
  private val message: ActorMessage,
  completion: Continuation?,
) : ContinuationImpl(1, completion) {
  /**
   * 0 is not started, 1 is migrations done or skipped, 2 is the transform running; a resumption
   * continues from the stored label.
   */
  private var label = 0

  override fun invokeSuspend(result: Any?): Any? {
    val outcome: Any? = try {
      var step = result
      if (label == 0) {
        label = 1
        if (!store.initialized) {
          store.readFile()
          // This frame goes in as the continuation, so a result that arrives after a suspension
          // re-enters at label 1 as step.
          step = ResumableLambda(store.migrations, null, 0).invoke(store.api, this)
          if (step === COROUTINE_SUSPENDED) return step
        }
      }
      if (label == 1) {
        // A migration failure surfaces here, before the transform runs and before initialized is
        // set.
        ResultSupport.throwOnFailure(step)
        store.initialized = true
        label = 2
        step = TransformWrite(store, message.transform, true, this).invokeSuspend(Unit)
        if (step === COROUTINE_SUSPENDED) return step
      }
      ResultSupport.throwOnFailure(step)
      step
    } catch (t: Throwable) {
      FailureResult(t)
    }
    // Every completed path, value or failure, resumes the sender's continuation; the frame itself
    // then completes with Unit.
    message.continuation.resumeWith(outcome)
    return Unit
  }
}

/** Applies a transform to the store's data and writes a changed value; answers the new value. */
class TransformWrite(
  private val store: DataStoreCore,
  private val transform: SuspendFunction2,
  private val notifyObservers: Boolean,
  completion: Continuation?,
) : ContinuationImpl(1, completion) {
  private var label = 0
  private var newValue: Any? = null
  private var writer: DurableFileWriter? = null
  /**
   * Handed to the write step and read afterwards as the version of the new current.
   */
  private val versionRef = Ref.IntRef()

  override fun invokeSuspend(result: Any?): Any? {
    var step = result
    try {
      if (label == 0) {
        ResultSupport.throwOnFailure(step)
        label = 1
        step = ResumableLambda(transform, store.current, null, 1).invoke(store.scope, this)
        if (step === COROUTINE_SUSPENDED) return step
      }
      if (label == 1) {
        ResultSupport.throwOnFailure(step)
        newValue = step
        // An equal value skips the file and keeps current, version included; for example, a
        // PreferencesSnapshot whose map equals the current one causes no write, since data classes
        // compare their maps.
        if (newValue == store.current.value) return newValue
        label = 2
        val fileWriter = DurableFileWriter(store.file)
        writer = fileWriter
        step = StateIncrementLambda(versionRef, store, newValue, notifyObservers, null).invoke(fileWriter, this)
        if (step === COROUTINE_SUSPENDED) return step
      }
      ResultSupport.throwOnFailure(step)
    } catch (t: Throwable) {
      // The writer is closed on failure too, and the exception is rethrown to whoever runs this
      // frame.
      writer?.close()
      throw t
    }
    writer?.close()
    // current changes only after a successful write and close; a null value gets hash 0.
    store.current = VersionedData(newValue?.hashCode() ?: 0, versionRef.element, newValue)
    return newValue
  }
}

/** The actor: a queue of messages drained one at a time on its scope. */
class MessageActor(@JvmField val scope: CoroutineScopeRef, @JvmField val consumeMessage: ResumableLambda) {
  /**
   * The offer that finds this at 0 launches a drain; any other offer only queues its message.
   */
  @JvmField
  val remainingMessages = AtomicInteger()
  @JvmField
  val messageQueue = MessageChannel()

  init {
    // Cancelling the scope closes the queue, so later offers throw and receivers waiting in cells
    // fail with the scope's CancellationException.
    scope.invokeOnCancel { messageQueue.close(it) }
  }

  /** Queues the message, and starts the drain when it is the only one; throws once closed. */
  fun offer(message: ActorMessage) {
    messageQueue.send(message)
    // Sent before counting, so the message is already queued when a drain it launches starts.
    if (remainingMessages.getAndIncrement() == 0) scope.launch(ResumableLambda(this, null, 4), null)
  }
}

class ActorMessage(@JvmField val transform: SuspendFunction2, @JvmField val continuation: Continuation)

class VersionedData(@JvmField val hash: Int, @JvmField val version: Int, @JvmField val value: Any?)

class VersionState {
  /** Counts the store's writes. */
  @JvmField
  val counter = AtomicInteger()
}

/** Receives each value that the store writes. */
fun interface FlowEmitter {
  fun emit(value: Any?, continuation: Continuation?): Any?
}

/** Each written value, handed to every observer. */
class UpdateFlow {
  private val observers = CopyOnWriteArrayList<FlowEmitter>()

  fun observe(emitter: FlowEmitter) {
    observers.add(emitter)
  }

  /** Hands the written data's value to each observer. */
  fun tryUpdate(data: VersionedData) {
    // Observers are invoked in registration order, each with a null continuation.
    observers.forEach { ResumableLambda(it, null, 5).invoke(data.value, null) }
  }
}

interface InitializerApi {
  fun updateData(transform: SuspendFunction2, continuation: Continuation?): Any?
}

class MigrationInitializer private constructor() {
  /** Applies each migration's transform through the api, in order. */
  fun runMigrations(migrations: List<*>?, api: InitializerApi?, continuation: Continuation?): Any? =
    MigrationRun(migrations.orEmpty(), api!!, continuation).invokeSuspend(Unit)

  companion object {
    @JvmField
    val instance = MigrationInitializer()
  }
}

class MigrationRun(
  private val migrations: List<*>,
  private val api: InitializerApi,
  completion: Continuation?,
) : ContinuationImpl(1, completion) {
  /**
   * The index of the next migration, kept in the frame so a resumption continues after the
   * migration that suspended.
   */
  private var next = 0

  override fun invokeSuspend(result: Any?): Any? {
    ResultSupport.throwOnFailure(result)
    while (next < migrations.size) {
      // Incremented before the call: with three migrations, if the second suspends, next is
      // already 2, so the resumption runs the third rather than repeating the second.
      val migration = migrations[next++] as SuspendFunction2
      if (api.updateData(migration, this) === COROUTINE_SUSPENDED) {
        return COROUTINE_SUSPENDED
      }
    }
    return Unit
  }
}

/** A file, and whether the scope that owns it was closed. */
open class ScopedResource(@JvmField val file: File) : Closeable {
  @JvmField
  val closed = AtomicBoolean(false)

  override fun close() {
    closed.set(true)
  }
}

/** DurableFileWriter.writeFile's own frame. */
class WriteFileFrame(private val writer: DurableFileWriter, completion: Continuation?) :
  ContinuationImpl(1, completion) {
  @JvmField
  var result: Any? = null
  @JvmField
  var label = 0
  lateinit var stream: FileOutputStream
  lateinit var syncTarget: FileOutputStream

  override fun invokeSuspend(result: Any?): Any? {
    this.result = result
    label = label or Int.MIN_VALUE
    return writer.writeFile(null, this)
  }
}

object ValueWriter {
  /** Writes the value as a serialized object, as DataStoreCore reads it back. */
  @JvmStatic
  fun writeTo(value: Any?, sink: OutputStream) {
    // Flushed but not closed, so the sink stays open for its owner to sync and close.
    ObjectOutputStream(sink).apply {
      writeObject(value)
      flush()
    }
  }
}

/** Passes writes on to the stream; closing the stream is left to its owner. */
class OutputWrapper(@JvmField val kind: Int, private val stream: OutputStream) : OutputStream() {
  override fun write(b: Int) = stream.write(b)

  override fun write(b: ByteArray, off: Int, len: Int) = stream.write(b, off, len)

  override fun flush() = stream.flush()

  override fun close() {
  }
}

object Closeables {
  /** Closes; a failure to close is added to the cause, when there is one, as suppressed. */
  @JvmStatic
  fun closeFinally(closeable: Closeable?, cause: Throwable?) {
    if (closeable == null) return
    if (cause == null) {
      closeable.close()
      return
    }
    try {
      closeable.close()
    } catch (t: Throwable) {
      cause.addSuppressed(t)
    }
  }
}
