package com.ixvonix.lib;

import java.util.regex.Pattern;

class StringsRegexKt extends xe {
   /**
    * Wraps an already compiled Pattern in a Regex. It is private, so only this class can use it.
    */
   @InlineOnly
   private static final Regex toRegex(@NotNull Pattern $receiver) {
      return new Regex($receiver);
   }

   public StringsRegexKt() {
   }
}
