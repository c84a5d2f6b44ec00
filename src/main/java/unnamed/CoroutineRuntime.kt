/*
 * Supplies the continuation plumbing that the data store is built on. A CoroutineScopeRef owns one
 * daemon thread and records itself in a thread-local, which Intercepts uses to send resumptions
 * back to that thread; cancelling the scope notifies its registered handlers and makes later
 * launches fail. ContinuationImpl frames pass each outcome up their completion chain, and
 * CancellableWaiter settles a channel receiver's race between being handed a value and suspending.
 */
package unnamed

import java.util.concurrent.CancellationException
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicReference
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED
import sun.misc.Unsafe

/*
 * The store's own coroutine runtime. A suspending call takes the continuation as its last
 * argument and answers either its value or COROUTINE_SUSPENDED; a failed result
 * travels as a FailureResult.
 */

/** Receives the outcome of a suspended call: a value, or a FailureResult. */
interface Continuation {
  fun resumeWith(result: Any?)
}

/** A suspending function of one argument, its continuation being the second. */
fun interface SuspendFunction2 {
  fun invoke(p1: Any?, p2: Any?): Any?
}

/**
 * Wraps a throwable so that a failure can travel in the same Any? result slot as a value;
 * throwOnFailure unwraps it.
 */
class FailureResult(@JvmField val exception: Throwable)

object ResultSupport {
  @JvmStatic
  fun throwOnFailure(result: Any?) {
    if (result is FailureResult) throw result.exception
  }
}

/**
 * The frame of a suspending body. Resuming it runs invokeSuspend and, unless that suspended,
 * resumes the completion with its value or failure.
 */
abstract class ContinuationImpl(@JvmField val arity: Int, @JvmField val completion: Continuation?) :
  Continuation {

  abstract fun invokeSuspend(result: Any?): Any?

  open fun create(completion: Continuation?, value: Any?): Continuation =
    throw UnsupportedOperationException("create(Any?;Continuation) has not been overridden")

  override fun resumeWith(result: Any?) {
    // A thrown exception becomes a FailureResult, so it reaches the completion instead of
    // unwinding the resumer's thread.
    val outcome = try {
      val value = invokeSuspend(result)
      // Suspended: a later resumption runs this frame again, so the completion is not told yet.
      if (value === COROUTINE_SUSPENDED) return
      value
    } catch (t: Throwable) {
      FailureResult(t)
    }
    completion?.resumeWith(outcome)
  }
}

/** Runs launched bodies, and the resumptions dispatched to it, one at a time on its own thread. */
class CoroutineScopeRef {
  @Volatile
  private var cancelCause: CancellationException? = null
  private val cancelHandlers = CopyOnWriteArrayList<(Throwable) -> Unit>()
  /**
   * A single worker thread runs tasks one at a time in submission order; it records its scope in
   * CURRENT before its run loop starts, and as a daemon it does not keep the JVM alive.
   */
  private val executor = Executors.newSingleThreadExecutor { task ->
    Thread({ CURRENT.set(this); task.run() }, "store-scope").apply { isDaemon = true }
  }

  fun context(): CoroutineScopeRef = this

  /** Runs body.invoke(this, completion) on the scope's thread; its outcome reaches completion. */
  fun launch(body: SuspendFunction2, completion: Continuation?) = dispatch {
    // A cancelled scope fails here before the body starts, and its CancellationException reaches
    // the completion as a FailureResult.
    val outcome = try {
      JobChecks.ensureActive(this)
      body.invoke(this, completion)
    } catch (t: Throwable) {
      FailureResult(t)
    }
    // A suspended body resumes its completion itself later, so only a direct outcome is delivered
    // here.
    if (outcome !== COROUTINE_SUSPENDED) completion?.resumeWith(outcome)
  }

  fun dispatch(task: Runnable) = executor.execute(task)

  fun invokeOnCancel(handler: (Throwable) -> Unit) {
    cancelHandlers.add(handler)
    // A handler added after cancel runs at once with the recorded cause, on the registering
    // thread, so a late registration is not missed.
    cancelCause?.let(handler)
  }

  fun cancel() {
    val cause = CancellationException("the scope was cancelled")
    cancelCause = cause
    cancelHandlers.forEach { it(cause) }
  }

  internal fun cancelCause(): CancellationException? = cancelCause

  companion object {
    private val CURRENT = ThreadLocal<CoroutineScopeRef>()

    /** The scope whose thread this is, or null. */
    @JvmStatic
    fun current(): CoroutineScopeRef? = CURRENT.get()
  }
}

object JobChecks {
  /** Throws the cancellation once the scope is cancelled. */
  @JvmStatic
  fun ensureActive(context: CoroutineScopeRef) {
    context.cancelCause()?.let { throw it }
  }
}

object Intercepts {
  /** On a scope's thread, a continuation whose resumption is dispatched back to that thread. */
  @JvmStatic
  fun intercepted(continuation: Continuation): Continuation {
    // Off any scope thread the continuation is returned as it is and resumes on whichever thread
    // resumes it.
    val scope = CoroutineScopeRef.current() ?: return continuation
    return object : Continuation {
      override fun resumeWith(result: Any?) = scope.dispatch { continuation.resumeWith(result) }
    }
  }
}

object ContinuationSupport {
  @JvmStatic
  fun getOrCreateCancellable(delegate: Continuation): CancellableWaiter = CancellableWaiter(delegate)
}

/**
 * A receiver's wait for a channel cell. Resumed before getResult, getResult answers the value
 * in place; otherwise getResult answers COROUTINE_SUSPENDED and the later resumption goes to the
 * delegate.
 */
class CancellableWaiter(private val delegate: Continuation) : Continuation {
  private class Resumed(val result: Any?)

  private val state = AtomicReference<Any?>(UNDECIDED)
  @Volatile
  private var segment: ChannelSegment? = null
  @Volatile
  private var cell = 0
  @Volatile
  private var cancelCause: Throwable? = null

  /** Records the cell that this waiter waits in; cancelling the waiter clears it. */
  fun invokeOnCancellation(segment: ChannelSegment, cell: Int) {
    this.cell = cell
    this.segment = segment
    cancelCause?.let(::cancel)
  }

  /** Clears the waiter's cell, so no sender delivers to it, and fails the wait with the cause. */
  fun cancel(cause: Throwable) {
    cancelCause = cause
    val waitingIn = segment ?: return
    // Only if the cell still holds this waiter: a sender that already swapped in TAKEN wins, and
    // its value is delivered instead.
    if (waitingIn.cells.compareAndSet(cell, this, ChannelConstants.BROKEN)) resumeWith(FailureResult(cause))
  }

  /** Gives up a cell that was claimed, after a failure on the receiving side. */
  fun releaseClaimedReusableContinuation() {
    segment?.cells?.compareAndSet(cell, this, ChannelConstants.BROKEN)
  }

  fun resume(value: Any?, onCancellation: ((Throwable) -> Unit)?) {
    // When the waiter was already resumed, by a cancel for instance, onCancellation receives the
    // cause, so the caller can dispose of the value that was not delivered.
    if (!complete(value)) cancelCause?.let { onCancellation?.invoke(it) }
  }

  override fun resumeWith(result: Any?) {
    complete(result)
  }

  /**
   * Loops on compare-and-set so that exactly one resumption wins; any later one returns false and
   * is ignored.
   */
  private fun complete(result: Any?): Boolean {
    while (true) {
      val current = state.get()
      if (current is Resumed) return false
      if (state.compareAndSet(current, Resumed(result))) {
        if (current === SUSPENDED) delegate.resumeWith(result)
        return true
      }
    }
  }

  fun getResult(): Any? {
    if (state.compareAndSet(UNDECIDED, SUSPENDED)) return COROUTINE_SUSPENDED
    val result = (state.get() as Resumed).result
    ResultSupport.throwOnFailure(result)
    return result
  }

  private companion object {
    val UNDECIDED = Any()
    val SUSPENDED = Any()
  }
}

object StackTraceRecovery {
  /** Stack traces are not recovered: a failure is thrown as it came. */
  @JvmField
  val mode = false
}

object UnsafeAccess {
  @JvmField
  val UNSAFE: Unsafe =
    Unsafe::class.java.getDeclaredField("theUnsafe").apply { isAccessible = true }.get(null) as Unsafe
}
