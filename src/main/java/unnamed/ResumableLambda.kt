/*
 * Hosts six unrelated suspend lambdas in one class, chosen by caseIndex. invoke builds a fresh
 * copy through create, which carries over the captured object and, for some branches, sets the
 * call's argument as receiver, then runs invokeSuspend from label 0. Each branch sets label before
 * a call that may return COROUTINE_SUSPENDED, so the next resume enters the matching state; a
 * label a branch does not expect raises an error. Branch 4 loops receiving actor messages from a
 * channel and passing each to a consumer until a counter reaches zero.
 */
package unnamed

import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED
import sun.misc.Unsafe

class ResumableLambda : ContinuationImpl, SuspendFunction2 {

    /**
     * Resume point: 0 means not started; 1 and, in branch 4, 2 mean suspended at a call; any other
     * value makes invokeSuspend raise an error.
     */
    @JvmField
    var label: Int = 0

    /**
     * Selects the branch in invoke, create and invokeSuspend; 0 to 4 have their own branches and
     * any other value takes the flow-emitter branch.
     */
    @JvmField
    val caseIndex: Int

    /**
     * Per-call argument set by create in branches 0, 2 and the last one; branches 1 and 3 copy it
     * from the template, and branch 4 uses it to hold the consumer while suspended at label 1.
     */
    @JvmField
    var receiver: Any?

    @JvmField
    val captured: Any?

    constructor(receiver: Any?, captured: Any?, completion: Continuation?, caseIndex: Int) : super(2, completion) {
        this.caseIndex = caseIndex
        this.receiver = receiver
        this.captured = captured
    }

    /**
     * Leaves receiver null; create fills it afterwards through apply where the branch needs the
     * call's argument.
     */
    constructor(captured: Any?, completion: Continuation?, caseIndex: Int) : super(2, completion) {
        this.caseIndex = caseIndex
        this.receiver = null
        this.captured = captured
    }

    /**
     * Each call runs on a new instance from create, so the invoked instance acts as a template and
     * its own label stays untouched; the cast argument reaches create, which ignores it in
     * branches 1, 3 and 4.
     */
    override fun invoke(p1: Any?, p2: Any?): Any? {
        val unit = Unit
        return when (caseIndex) {
            0 -> {
                val api = p1 as InitializerApi?
                (create(p2 as Continuation?, api) as ResumableLambda).invokeSuspend(unit)
            }

            1 -> {
                val scope = p1 as CoroutineScopeRef?
                (create(p2 as Continuation?, scope) as ResumableLambda).invokeSuspend(unit)
            }

            2 -> {
                val message = p1 as ActorMessage?
                (create(p2 as Continuation?, message) as ResumableLambda).invokeSuspend(unit)
            }

            3 -> {
                val scope = p1 as CoroutineScopeRef?
                (create(p2 as Continuation?, scope) as ResumableLambda).invokeSuspend(unit)
            }

            4 -> {
                val scope = p1 as CoroutineScopeRef?
                (create(p2 as Continuation?, scope) as ResumableLambda).invokeSuspend(unit)
            }

            else -> (create(p2 as Continuation?, p1) as ResumableLambda).invokeSuspend(unit)
        }
    }

    /**
     * Example: a branch-0 template holding a migration list yields a new instance with the same
     * list, receiver set to the given InitializerApi and label 0. Branches 1 and 3 copy receiver
     * and captured; branch 4 copies only the actor.
     */
    override fun create(completion: Continuation?, value: Any?): Continuation = when (caseIndex) {
        0 -> (ResumableLambda(captured as List<*>?, completion, 0)).apply {
            receiver = value
        }

        1 -> ResumableLambda(receiver as SuspendFunction2?, captured as VersionedData?, completion, 1)
        2 -> (ResumableLambda(captured as DataStoreCore?, completion, 2)).apply {
            receiver = value
        }

        3 -> ResumableLambda(receiver as JavaDataStorage?, captured as EditCallback?, completion, 3)
        4 -> ResumableLambda(captured as MessageActor?, completion, 4)
        else -> (ResumableLambda(captured as FlowEmitter?, completion, 5)).apply {
            receiver = value
        }
    }

    override fun invokeSuspend(result: Any?): Any? {
        val unit = Unit
        val suspended = COROUTINE_SUSPENDED
        when (caseIndex) {
            // Runs the captured migrations against the API; label is set to 1 before the call so a
            // resume after suspension only checks the result and returns Unit.
            0 -> {
                val state = label
                if (state != 0) {
                    if (state != 1) {
                        error("call to 'resume' before 'invoke' with coroutine")
                        return null
                    }
                    ResultSupport.throwOnFailure(result)
                } else {
                    ResultSupport.throwOnFailure(result)
                    val api = receiver as InitializerApi?
                    val migrations = captured as List<*>?
                    label = 1
                    if (MigrationInitializer.instance.runMigrations(migrations, api, this) === suspended) return suspended
                }
                return unit
            }

            // Calls the stored two-argument block with the captured VersionedData's value and
            // returns whatever it returns, including the suspension marker; on resume the result
            // passed in becomes the return value.
            1 -> {
                val state = label
                val value: Any?
                if (state != 0) {
                    if (state == 1) {
                        ResultSupport.throwOnFailure(result)
                        value = result
                    } else {
                        error("call to 'resume' before 'invoke' with coroutine")
                        value = null
                    }
                } else {
                    ResultSupport.throwOnFailure(result)
                    val block = receiver as SuspendFunction2
                    val data = (captured as VersionedData).value
                    label = 1
                    value = block.invoke(data, this)
                }
                return value
            }

            // Hands the message to the captured DataStoreCore and returns Unit once handleMessage
            // completes, either at once or on resume at label 1.
            2 -> {
                val state = label
                if (state != 0) {
                    if (state != 1) {
                        error("call to 'resume' before 'invoke' with coroutine")
                        return null
                    }
                    ResultSupport.throwOnFailure(result)
                } else {
                    ResultSupport.throwOnFailure(result)
                    val message = receiver as ActorMessage?
                    val store = captured as DataStoreCore
                    label = 1
                    if (store.handleMessage(message, this) === suspended) return suspended
                }
                return unit
            }

            // Runs one edit through storage.delegate.updateData while inEditCallback is true; the
            // flag is reset to false on every exit except suspension, where the resumed call at
            // label 1 resets it.
            3 -> {
                val storage = receiver as JavaDataStorage
                val inEdit = storage.inEditCallback
                val state = label
                val outcome: Any? = if (state != 0) {
                    if (state != 1) {
                        error("call to 'resume' before 'invoke' with coroutine")
                        return null
                    }
                    try {
                        ResultSupport.throwOnFailure(result)
                        result
                    } catch (t: Throwable) {
                        inEdit.set(false)
                        throw t
                    }
                } else {
                    ResultSupport.throwOnFailure(result)
                    val current = inEdit.get()
                    val editing = true
                    // A nested edit from inside an edit callback finds the flag already true and
                    // is refused here before the flag is touched.
                    if (current == editing) {
                        error("Don't call JavaDataStorage.edit() from within an existing edit() callback.\nThis causes deadlocks, and is generally indicative of a code smell.\nInstead, either pass around the initial `MutablePreferences` instance, or don't do everything in a single callback. ")
                        return null
                    }
                    // Raised before updateData so the callback wrapped in PreferencesEditLambda
                    // and DataTransformLambda runs with the flag set.
                    inEdit.set(editing)
                    try {
                        val delegate = storage.delegate
                        val editLambda = PreferencesEditLambda(captured as EditCallback?, null, 1)
                        label = 1
                        val updated = delegate.updateData(DataTransformLambda(editLambda, null, 1), this)
                        if (updated === suspended) return suspended
                        updated
                    } catch (t: Throwable) {
                        inEdit.set(false)
                        throw t
                    }
                }
                // The result, fresh or resumed, is cast to PreferencesSnapshot; a failed cast
                // still clears the flag before rethrowing.
                val preferences = try {
                    outcome as PreferencesSnapshot?
                } catch (t: Throwable) {
                    inEdit.set(false)
                    throw t
                }
                inEdit.set(false)
                return preferences
            }

            // Drains the actor: each received message goes to the consumer and remainingMessages
            // is decremented, returning Unit when it reaches 0. Label 1 means suspended while
            // receiving, with the consumer kept in receiver; label 2 means suspended inside the
            // consumer.
            4 -> {
                val actor = captured as MessageActor
                val state = label
                if (state != 0) {
                    if (state != 1) {
                        if (state != 2) {
                            error("call to 'resume' before 'invoke' with coroutine")
                            return null
                        }
                        ResultSupport.throwOnFailure(result)
                    } else {
                        // On resume at label 1 the result is the received message, passed to the
                        // consumer saved before suspending.
                        val consumer: SuspendFunction2 = receiver as ResumableLambda
                        ResultSupport.throwOnFailure(result)
                        receiver = null
                        label = 2
                        if (consumer.invoke(result, this) === suspended) return suspended
                    }
                    // Example: with 3 remaining, the decrement gives 2 and the loop receives
                    // again; with 1, it gives 0 and the branch ends.
                    if (actor.remainingMessages.decrementAndGet() == 0) return unit
                } else {
                    ResultSupport.throwOnFailure(result)
                    // Starting requires at least one pending message on the counter.
                    if (actor.remainingMessages.get() <= 0) {
                        error("Check failed.")
                        return null
                    }
                }
                // Receives queued messages one by one and hands each to the consumer until none remain.
                messages@ while (true) {
                    // Runs before every receive, including each one after a consumed message.
                    JobChecks.ensureActive((actor.scope as CoroutineScopeRef).context())
                    val consumer: SuspendFunction2 = actor.consumeMessage as ResumableLambda
                    val channel = actor.messageQueue as MessageChannel
                    // Saved together with label 1 before the receive so that, if it suspends, the
                    // resumed call at label 1 knows which consumer to run.
                    receiver = consumer
                    label = 1
                    val receivers = MessageChannel.RECEIVERS
                    val unsafe: Unsafe = UnsafeAccess.UNSAFE
                    val segmentOffset = MessageChannel.RECEIVE_SEGMENT_OFFSET
                    var segment = unsafe.getObjectVolatile(channel, segmentOffset) as ChannelSegment
                    while (!channel.isClosedForReceive()) {
                        // Claims the next receive index; the segment id is the index divided by
                        // SEGMENT_SIZE and the cell is the remainder, so with a size of 32, index
                        // 70 is cell 6 of segment 2.
                        val index = receivers.getAndIncrement(channel)
                        val segmentSize = ChannelConstants.SEGMENT_SIZE
                        val segmentId = index / segmentSize
                        val cell = (index % segmentSize).toInt()
                        if (segment.id != segmentId) {
                            // A null from findSegmentReceive makes the loop claim a fresh index
                            // instead of using this one.
                            val found = channel.findSegmentReceive(segmentId, segment) ?: continue
                            segment = found
                        }
                        // First attempt passes no waiter, so SUSPEND leads to the error below;
                        // FAILED skips the cell, SUSPEND_NO_WAITER means waiting, and anything
                        // else is the element itself.
                        var element = channel.updateCellReceive(segment, cell, index, null)
                        val suspendMarker = ChannelConstants.SUSPEND
                        if (element !== suspendMarker) {
                            val failedMarker = ChannelConstants.FAILED
                            if (element === failedMarker) {
                                if (index < channel.sendersCount()) {
                                    segment.cleanPrev()
                                }
                                continue
                            }
                            if (element === ChannelConstants.SUSPEND_NO_WAITER) {
                                // No element is ready yet: suspend until a sender delivers one.
                                val waiter = ContinuationSupport.getOrCreateCancellable(Intercepts.intercepted(this))
                                try {
                                    val attempt = channel.updateCellReceive(segment, cell, index, waiter)
                                    if (attempt === suspendMarker) {
                                        waiter.invokeOnCancellation(segment, cell)
                                    } else if (attempt === failedMarker) {
                                        if (index < channel.sendersCount()) {
                                            segment.cleanPrev()
                                        }
                                        var retrySegment = UnsafeAccess.UNSAFE.getObjectVolatile(channel, segmentOffset) as ChannelSegment
                                        // Keeps claiming indices with the same waiter until one
                                        // registers it or delivers an element; if the channel
                                        // closes first, the waiter is resumed with the receive
                                        // exception as a failure.
                                        while (true) {
                                            if (channel.isClosedForReceive()) {
                                                val cause = channel.receiveException()
                                                waiter.resumeWith(FailureResult(cause))
                                                break
                                            }
                                            val retryIndex = receivers.getAndIncrement(channel)
                                            val retrySize = ChannelConstants.SEGMENT_SIZE
                                            val retryId = retryIndex / retrySize
                                            val retryCell = (retryIndex % retrySize).toInt()
                                            val current: ChannelSegment
                                            if (retrySegment.id != retryId) {
                                                current = channel.findSegmentReceive(retryId, retrySegment) ?: continue
                                            } else {
                                                current = retrySegment
                                            }
                                            val retried = channel.updateCellReceive(current, retryCell, retryIndex, waiter)
                                            if (retried === ChannelConstants.SUSPEND) {
                                                waiter.invokeOnCancellation(current, retryCell)
                                                break
                                            }
                                            if (retried === ChannelConstants.FAILED) {
                                                if (retryIndex < channel.sendersCount()) {
                                                    current.cleanPrev()
                                                }
                                                retrySegment = current
                                                continue
                                            }
                                            if (retried === ChannelConstants.SUSPEND_NO_WAITER) {
                                                // A waiter was supplied, so this marker is treated
                                                // as impossible.
                                                throw IllegalStateException("unexpected")
                                            }
                                            current.cleanPrev()
                                            waiter.resume(retried, null)
                                            break
                                        }
                                    } else {
                                        segment.cleanPrev()
                                        waiter.resume(attempt, null)
                                    }
                                } catch (t: Throwable) {
                                    // Releases the waiter's claim before propagating any failure
                                    // from the retries.
                                    waiter.releaseClaimedReusableContinuation()
                                    throw t
                                }
                                // Either an element already delivered or COROUTINE_SUSPENDED, in
                                // which case the branch suspends at label 1 and later resumes
                                // through the label-1 path.
                                element = waiter.getResult()
                            } else {
                                segment.cleanPrev()
                            }
                            if (element === suspended) return suspended
                            // Cleared and moved to label 2 before the consumer runs, so a
                            // suspension inside it resumes at the decrement step.
                            receiver = null
                            label = 2
                            if (consumer.invoke(element, this) === suspended) return suspended
                            if (actor.remainingMessages.decrementAndGet() == 0) return unit
                            continue@messages
                        }
                        error("unexpected")
                        return null
                    }
                    // Reached only once the channel is closed for receiving; its receive exception
                    // ends the drain.
                    val failure = channel.receiveException()
                    @Suppress("UNUSED_VARIABLE")
                    val recoveryMode = StackTraceRecovery.mode
                    throw failure
                }
            }

            else -> {
                // Emits receiver through the captured FlowEmitter and returns the suspension
                // marker if emit suspends, otherwise Unit; a resume at label 1 also yields Unit.
                val state = label
                var outcome: Any? = unit
                if (state != 0) {
                    if (state == 1) {
                        ResultSupport.throwOnFailure(result)
                    } else {
                        error("call to 'resume' before 'invoke' with coroutine")
                        outcome = null
                    }
                } else {
                    ResultSupport.throwOnFailure(result)
                    val value = receiver
                    val emitter = captured as FlowEmitter
                    label = 1
                    if (emitter.emit(value, this) === suspended) {
                        outcome = suspended
                    }
                }
                return outcome
            }
        }
    }
}
