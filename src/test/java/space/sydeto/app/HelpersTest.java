/*
 * Plain JUnit tests of three helpers: the byte-range pattern, an input stream that counts a prefix
 * before its real stream, and SnapshotHolder's per-field casts.
 */
package space.sydeto.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;

import org.junit.Test;

import unnamed.SnapshotEntry;
import unnamed.SnapshotHolder;
import unnamed.SnapshotSource;
import unnamed.SnapshotState;

public class HelpersTest {
  @Test
  public void theRangePatternTakesAStartAndAnOptionalEnd() {
    assertTrue(RustWebViewClientKt.RANGE_PATTERN.matches("bytes=0-499"));
    assertTrue(RustWebViewClientKt.RANGE_PATTERN.matches("bytes=100-"));
    assertFalse(RustWebViewClientKt.RANGE_PATTERN.matches("bytes=-5"));
  }

  @Test
  public void skipCountsThePrefixDownBeforeTheStream() throws Exception {
    SkippedPrefixInputStream in = new SkippedPrefixInputStream(5, new ByteArrayInputStream(new byte[] {0, 1, 2, 3, 4, 5}));
    // 5 prefix bytes plus the stream's 6.
    assertEquals(11, in.available());
    assertEquals(0, in.skip(-1));
    // A skip of 8 stops at the end of the prefix and returns 5, although the stream could supply
    // more.
    assertEquals(5, in.skip(8));
    assertEquals(6, in.available());
    assertEquals(3, in.skip(3));
    // After the prefix and 3 stream bytes, the next read returns the byte whose value is 3.
    assertEquals(3, in.read());

    // A prefix of Integer.MAX_VALUE plus one stream byte would exceed an int, and available
    // reports 0.
    assertEquals(0, new SkippedPrefixInputStream(Integer.MAX_VALUE, new ByteArrayInputStream(new byte[1])).available());
  }

  @Test
  public void aSnapshotHolderCastsEachField() {
    SnapshotSource source = new SnapshotSource();
    assertNull(new SnapshotHolder(source).entry);
    source.timestamp = 7L;
    source.state = new SnapshotState();
    source.entry = new SnapshotEntry();
    source.fourth = 4;
    SnapshotHolder holder = new SnapshotHolder(source);
    assertEquals(Long.valueOf(7), holder.timestamp);
    assertSame(source.state, holder.state);
    assertSame(source.entry, holder.entry);
    assertEquals(Integer.valueOf(4), holder.fourth);

    source.first = "1";
    // A String in first fails its cast while the holder is being constructed.
    assertThrows(ClassCastException.class, () -> new SnapshotHolder(source));
  }
}
