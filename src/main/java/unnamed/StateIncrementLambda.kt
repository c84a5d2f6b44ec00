/*
 * Records a new store version and persists a value: it increments the store's version counter,
 * copies the count into versionRef, writes newValue through the DurableFileWriter given as the
 * first argument, and when notifyObservers is set publishes a VersionedData to store.updates.
 * Label 0 starts, 1 resumes with the count, and 2 resumes after writeFile.
 */
package unnamed

import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED
import kotlin.jvm.internal.Ref

class StateIncrementLambda(
  @JvmField val versionRef: Ref.IntRef,
  @JvmField val store: DataStoreCore,
  @JvmField val newValue: Any?,
  @JvmField val notifyObservers: Boolean,
  completion: Continuation?,
) : ContinuationImpl(2, completion), SuspendFunction2 {

  /**
   * Holds versionRef across label 1 so the resumed call can store the count in it.
   */
  @JvmField
  var scope: Ref.IntRef? = null

  @JvmField
  var label: Int = 0

  @JvmField
  var receiver: Any? = null

  override fun invoke(p1: Any?, p2: Any?): Any? {
    val writer = p1 as DurableFileWriter?
    return (create(p2 as Continuation?, writer) as StateIncrementLambda).invokeSuspend(
      Unit
    )
  }

  override fun create(completion: Continuation?, value: Any?): Continuation =
    (StateIncrementLambda(versionRef, store, newValue, notifyObservers, completion)).apply {
      receiver = value
    }

  override fun invokeSuspend(result: Any?): Any? {
    val state = label
    val value = newValue
    val store = store
    val ref = versionRef
    val suspended = COROUTINE_SUSPENDED
    run writing@{
      val target: Ref.IntRef
      val writer: DurableFileWriter
      val counted: Any?
      if (state != 0) {
        if (state != 1) {
          if (state == 2) {
            ResultSupport.throwOnFailure(result)
            return@writing
          }
          error("call to 'resume' before 'invoke' with coroutine")
          return null
        }
        target = scope as Ref.IntRef
        writer = receiver as DurableFileWriter
        ResultSupport.throwOnFailure(result)
        counted = result
      } else {
        ResultSupport.throwOnFailure(result)
        writer = receiver as DurableFileWriter
        val versionState = store.versionState()
        receiver = writer
        scope = ref
        label = 1
        counted = versionState.counter.incrementAndGet()
        target = ref
      }
      // Example: a counter at 4 increments to 5, so versionRef.element becomes 5 before the write.
      target.element = (counted as Number).toInt()
      receiver = null
      scope = null
      label = 2
      if (writer.writeFile(value, this) === suspended) return suspended
    }
    if (notifyObservers) {
      // The hash is 0 for a null value.
      store.updates.tryUpdate(VersionedData(value?.hashCode() ?: 0, ref.element, value))
    }
    return Unit
  }
}
