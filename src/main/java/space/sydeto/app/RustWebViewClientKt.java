/*
 * Holds a compiled pattern for HTTP byte-range headers such as "bytes=0-" or "bytes=100-199".
 */
package space.sydeto.app;

import kotlin.text.Regex;

public final class RustWebViewClientKt {
   public static final Regex RANGE_PATTERN;

   static {
      RANGE_PATTERN = new Regex("bytes=\\d+-\\d*");
   }
}
