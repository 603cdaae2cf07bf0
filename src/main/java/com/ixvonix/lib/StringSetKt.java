package com.ixvonix.lib;

import java.util.SortedSet;
import java.util.TreeSet;

class StringSetKt extends xm {
   @InlineOnly
   private static final char elementAt(@NotNull CharSequence $receiver, int index) {
      return $receiver.charAt(index);
   }

   @NotNull
   public static final SortedSet<Character> toSortedSet(@NotNull CharSequence $receiver) {
      return StringsKt.toCollection($receiver, (SortedSet)(new TreeSet()));
   }

   public StringSetKt() {
   }
}
