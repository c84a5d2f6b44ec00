/*
 * Gives Java code a blocking way to edit string-keyed preferences kept in a DataStoreCore. edit
 * invokes a lambda over the store's scope with an Outcome as its continuation and parks the
 * calling thread on a latch until that outcome arrives, then rethrows a failure or answers the
 * snapshot. Both lambda classes are single-use frames: invoke builds a fresh copy bound to its
 * argument and runs it.
 */
package unnamed

import java.io.Serializable
import java.util.concurrent.CountDownLatch
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED

/** Edits preferences: gets a mutable copy of the current preferences to change. */
fun interface EditCallback {
  fun edit(preferences: MutableMap<String, Any?>)
}

/** Frozen preferences, as the store keeps them. */
data class PreferencesSnapshot(private val map: Map<String, Any?>) : Serializable {
  fun asMap(): Map<String, Any?> = map

  companion object {
    @JvmField
    val EMPTY = PreferencesSnapshot(emptyMap())
  }
}

/** The store's blocking entry for Java callers. */
class JavaDataStorage(@JvmField val delegate: DataStoreCore) {
  @JvmField
  val inEditCallback = AtomicBoolean(false)

  /** Runs the callback on a copy of the preferences and answers them once written. */
  fun edit(callback: EditCallback): PreferencesSnapshot? {
    val done = Outcome()
    val outcome = try {
      ResumableLambda(this, callback, null, 3).invoke(delegate.scope, done)
    } catch (t: Throwable) {
      FailureResult(t)
    }
    // A direct outcome, a value or a thrown failure, is delivered here; a suspended one arrives
    // later through done.
    if (outcome !== COROUTINE_SUSPENDED) done.resumeWith(outcome)
    // Blocks the calling thread with no timeout; await rethrows a FailureResult's exception.
    return done.await() as PreferencesSnapshot?
  }

  private class Outcome : Continuation {
    private val latch = CountDownLatch(1)
    @Volatile
    private var result: Any? = null

    override fun resumeWith(result: Any?) {
      this.result = result
      latch.countDown()
    }

    fun await(): Any? {
      latch.await()
      ResultSupport.throwOnFailure(result)
      return result
    }
  }
}

/** Hands the callback a mutable copy of the preferences, then freezes it. */
class PreferencesEditLambda(
  @JvmField val callback: EditCallback?,
  completion: Continuation?,
  @JvmField val caseIndex: Int,
) : ContinuationImpl(2, completion), SuspendFunction2 {
  @JvmField
  var receiver: Any? = null

  /**
   * create makes a fresh frame for every call, so one lambda instance can be invoked repeatedly
   * without sharing a receiver.
   */
  override fun invoke(p1: Any?, p2: Any?): Any? =
    (create(p2 as Continuation?, p1) as PreferencesEditLambda).invokeSuspend(Unit)

  override fun create(completion: Continuation?, value: Any?): Continuation =
    PreferencesEditLambda(callback, completion, caseIndex).apply { receiver = value }

  override fun invokeSuspend(result: Any?): Any? {
    ResultSupport.throwOnFailure(result)
    // The callback edits a copy, so the snapshot the store still holds never changes;
    // LinkedHashMap keeps the source map's order.
    val copy = LinkedHashMap((receiver as PreferencesSnapshot).asMap())
    callback!!.edit(copy)
    return PreferencesSnapshot(copy)
  }
}

/** The data-level transform around a preferences transform. */
class DataTransformLambda(
  @JvmField val transform: SuspendFunction2?,
  completion: Continuation?,
  @JvmField val caseIndex: Int,
) : ContinuationImpl(2, completion), SuspendFunction2 {
  @JvmField
  var receiver: Any? = null
  private var label = 0

  override fun invoke(p1: Any?, p2: Any?): Any? =
    (create(p2 as Continuation?, p1) as DataTransformLambda).invokeSuspend(Unit)

  override fun create(completion: Continuation?, value: Any?): Continuation =
    DataTransformLambda(transform, completion, caseIndex).apply { receiver = value }

  override fun invokeSuspend(result: Any?): Any? {
    ResultSupport.throwOnFailure(result)
    // Label 1 means the transform suspended and has resumed this frame with its value, which
    // becomes the result.
    if (label != 0) return result
    label = 1
    // This frame is the transform's continuation, so a suspended transform later resumes it at
    // label 1.
    return transform!!.invoke(receiver, this)
  }
}
