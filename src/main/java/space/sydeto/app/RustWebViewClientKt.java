package space.sydeto.app;

import unnamed.CompiledRegex;

public final class RustWebViewClientKt {
   public static final CompiledRegex RANGE_PATTERN;

   static {
      // Matches a single byte range with a start and an optional end, e.g. "bytes=0-499" or
      // "bytes=100-".
      RANGE_PATTERN = new CompiledRegex("bytes=\\d+-\\d*");
   }
}
