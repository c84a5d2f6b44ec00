/*
 * Exercises DataStoreCore, which keeps a PreferencesSnapshot in a file, both through
 * JavaDataStorage.edit and through its lower-level parts. edit runs a callback on a mutable map
 * and returns the resulting snapshot. Each test builds a fresh store on a file in a temporary
 * folder, so no state is shared between tests. The tests pin down persistence and the version
 * counter, the ban on nested edits, failure propagation, migrations before the first edit,
 * observer notifications, one-at-a-time ordering of updates from several threads, and behaviour
 * after the scope is cancelled or the writer closed.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.io.ObjectInputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import kotlin.Unit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class DataStoreTest {
  @Rule
  public TemporaryFolder folder = new TemporaryFolder();

  /**
   * Each store gets its own CoroutineScopeRef and PreferencesSnapshot.EMPTY as its default value.
   */
  private DataStoreCore store(File file, List<SuspendFunction2> migrations) {
    return new DataStoreCore(file, new CoroutineScopeRef(), migrations, PreferencesSnapshot.EMPTY);
  }

  /**
   * An edit that changes nothing still returns the current snapshot, so it serves as a read.
   */
  private static Map<String, Object> read(JavaDataStorage storage) {
    return storage.edit(preferences -> { }).asMap();
  }

  @Test
  public void editsAreWrittenToTheFileAndCounted() throws Exception {
    File file = new File(folder.getRoot(), "prefs");
    DataStoreCore store = store(file, Collections.emptyList());
    JavaDataStorage storage = new JavaDataStorage(store);

    assertEquals(1, storage.edit(p -> p.put("a", 1)).asMap().get("a"));
    // The counter tracks successful edits: 1 after the first, 2 after the second.
    assertEquals(1, store.versionState().counter.get());
    Map<String, Object> second = storage.edit(p -> {
      p.put("a", 2);
      p.put("b", "x");
    }).asMap();
    assertEquals(2, second.get("a"));
    assertEquals(2, store.versionState().counter.get());

    // A second store on the same file reads back the second edit's map, so that edit reached the
    // file.
    assertEquals(second, read(new JavaDataStorage(store(file, Collections.emptyList()))));
  }

  @Test
  public void aNestedEditFailsAndALaterEditWorks() throws Exception {
    JavaDataStorage storage = new JavaDataStorage(store(new File(folder.getRoot(), "prefs"), Collections.emptyList()));
    IllegalStateException nested = assertThrows(IllegalStateException.class,
        () -> storage.edit(outer -> storage.edit(inner -> inner.put("b", 1))));
    // Only the start of the message is fixed; text after it may vary.
    assertTrue(nested.getMessage().startsWith("Don't call JavaDataStorage.edit() from within an existing edit() callback."));

    // The failed nested edit leaves the store usable.
    assertEquals(true, storage.edit(p -> p.put("ok", true)).asMap().get("ok"));
  }

  @Test
  public void aFailedEditReachesTheCallerAndKeepsTheLastValue() throws Exception {
    JavaDataStorage storage = new JavaDataStorage(store(new File(folder.getRoot(), "prefs"), Collections.emptyList()));
    storage.edit(p -> p.put("a", 1));
    IllegalArgumentException failure = new IllegalArgumentException("bad edit");

    // The very same instance comes back: Throwable does not override equals, so this compares
    // identity.
    assertEquals(failure, assertThrows(IllegalArgumentException.class, () -> storage.edit(p -> {
      p.put("a", 2);
      throw failure;
    })));
    // The put made before the throw is discarded, and "a" stays 1.
    assertEquals(1, read(storage).get("a"));
  }

  @Test
  public void migrationsRunBeforeTheFirstEdit() throws Exception {
    // Copies the incoming map, adds "migrated", and returns a new snapshot; the continuation goes
    // unused.
    SuspendFunction2 migration = (data, continuation) -> {
      Map<String, Object> map = new java.util.HashMap<>(((PreferencesSnapshot) data).asMap());
      map.put("migrated", true);
      return new PreferencesSnapshot(map);
    };
    JavaDataStorage storage = new JavaDataStorage(store(new File(folder.getRoot(), "prefs"), List.of(migration)));
    List<Object> seen = new ArrayList<>();

    // Even the first edit's callback already sees the migrated key.
    storage.edit(p -> seen.add(p.get("migrated")));
    assertEquals(List.of(true), seen);
  }

  @Test
  public void observersGetEachWrittenValue() throws Exception {
    DataStoreCore store = store(new File(folder.getRoot(), "prefs"), Collections.emptyList());
    List<Object> observed = Collections.synchronizedList(new ArrayList<>());
    store.updates.observe((value, continuation) -> {
      observed.add(((PreferencesSnapshot) value).asMap().get("n"));
      return Unit.INSTANCE;
    });
    JavaDataStorage storage = new JavaDataStorage(store);

    storage.edit(p -> p.put("n", 1));
    // This edit writes no new value, so observers see only 1 then 2; the check runs right after
    // the edits without waiting.
    storage.edit(p -> { });
    storage.edit(p -> p.put("n", 2));
    assertEquals(List.of(1, 2), observed);
  }

  @Test
  public void messagesFromSeveralThreadsAreHandledOneAtATimeInOrder() throws Exception {
    DataStoreCore store = store(new File(folder.getRoot(), "prefs"), Collections.emptyList());
    int threads = 4;
    int perThread = 25;
    CountDownLatch done = new CountDownLatch(threads * perThread);
    AtomicInteger running = new AtomicInteger();
    List<String> handled = Collections.synchronizedList(new ArrayList<>());
    List<Object> failures = Collections.synchronizedList(new ArrayList<>());
    List<Thread> senders = new ArrayList<>();
    for (int t = 0; t < threads; t++) {
      int thread = t;
      senders.add(new Thread(() -> {
        for (int i = 0; i < perThread; i++) {
          String id = thread + ":" + i;
          store.updateData((data, continuation) -> {
            // Fails if two transforms ever overlap; such a failure is expected to come back as a
            // FailureResult and land in failures, which must stay empty.
            assertEquals(1, running.incrementAndGet());
            handled.add(id);
            running.decrementAndGet();
            return new PreferencesSnapshot(Map.of("last", id));
          }, result -> {
            if (result instanceof FailureResult) {
              failures.add(((FailureResult) result).exception);
            }
            // Counted down for every result, success or failure, so the wait below ends either
            // way.
            done.countDown();
          });
        }
      }));
    }
    senders.forEach(Thread::start);

    assertTrue(done.await(10, TimeUnit.SECONDS));
    assertEquals(List.of(), failures);
    assertEquals(threads * perThread, handled.size());
    // For each thread t, its ids must appear as t:0, t:1, up to t:24 in that order, while
    // interleaving with other threads is free.
    for (int t = 0; t < threads; t++) {
      int next = 0;
      for (String id : handled) {
        if (id.startsWith(t + ":")) {
          assertEquals(t + ":" + next++, id);
        }
      }
    }
  }

  @Test
  public void aWaitingDrainTakesTheNextSendAndFailsWithTheCloseCause() throws Exception {
    DataStoreCore store = store(new File(folder.getRoot(), "prefs"), Collections.emptyList());
    MessageActor actor = new MessageActor(store.scope, new ResumableLambda(store, null, 2));
    // The test watches messageQueue.receivers to know when this actor's drain is waiting on the
    // queue.
    actor.remainingMessages.set(2);
    java.util.concurrent.CompletableFuture<Object> drained = new java.util.concurrent.CompletableFuture<>();
    store.scope.launch(new ResumableLambda(actor, null, 4), drained::complete);
    // Waits until the drain is blocked receiving, so the send below goes to that waiting receiver.
    while (actor.messageQueue.receivers < 1) {
      Thread.sleep(1);
    }
    java.util.concurrent.CompletableFuture<Object> answered = new java.util.concurrent.CompletableFuture<>();
    actor.messageQueue.send(new ActorMessage((data, c) -> new PreferencesSnapshot(Map.of("k", 1)), answered::complete));
    assertEquals(Map.of("k", 1), ((PreferencesSnapshot) answered.get(5, TimeUnit.SECONDS)).asMap());
    // After answering, the drain returns to receiving, which the second receiver count shows.
    while (actor.messageQueue.receivers < 2) {
      Thread.sleep(1);
    }

    // Cancelling while the drain waits ends it with a FailureResult holding a
    // CancellationException.
    store.scope.cancel();
    Object outcome = drained.get(5, TimeUnit.SECONDS);
    assertTrue(((FailureResult) outcome).exception instanceof CancellationException);
  }

  @Test
  public void anEditAfterTheScopeIsCancelledFails() throws Exception {
    DataStoreCore store = store(new File(folder.getRoot(), "prefs"), Collections.emptyList());
    JavaDataStorage storage = new JavaDataStorage(store);
    storage.edit(p -> p.put("a", 1));

    store.scope.cancel();
    // Once the scope is cancelled, edits throw CancellationException instead of writing.
    assertThrows(CancellationException.class, () -> storage.edit(p -> p.put("a", 2)));
  }

  @Test
  public void writeFileWritesTheValueAndFailsOnceClosed() throws Exception {
    File file = new File(folder.getRoot(), "value");
    DurableFileWriter writer = new DurableFileWriter(file);

    // The value is stored with Java serialization and read back with ObjectInputStream; the
    // continuation argument is null here.
    assertEquals(Unit.INSTANCE, writer.writeFile("stored", null));
    try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(file))) {
      assertEquals("stored", in.readObject());
    }
    writer.close();
    // After close, writing throws with a fixed message instead of touching the file.
    IllegalStateException closed = assertThrows(IllegalStateException.class, () -> writer.writeFile("again", null));
    assertEquals("This scope has already been closed.", closed.getMessage());
  }
}
