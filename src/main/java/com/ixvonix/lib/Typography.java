/*
 * Provides named char constants for punctuation, quotation, currency and math symbols, so callers
 * can refer to a symbol by name instead of typing the literal character. The class holds no other
 * state; its one instance is built once in the static initializer.
 */
package com.ixvonix.lib;

public final class Typography {
   public static final char amp = '&';
   public static final char bullet = '•';
   public static final char cent = '¢';
   public static final char copyright = '©';
   public static final char dagger = '†';
   public static final char degree = '°';
   public static final char dollar = '$';
   public static final char doubleDagger = '‡';
   /**
    * prime and doublePrime are the measurement marks, distinct from the straight and curly quote
    * characters below.
    */
   public static final char doublePrime = '″';
   public static final char ellipsis = '…';
   public static final char euro = '€';
   public static final char greater = '>';
   public static final char greaterOrEqual = '≥';
   public static final char half = '½';
   public static final char leftDoubleQuote = '“';
   public static final char leftGuillemete = '«';
   public static final char leftSingleQuote = '‘';
   public static final char less = '<';
   public static final char lessOrEqual = '≤';
   public static final char lowDoubleQuote = '„';
   public static final char lowSingleQuote = '‚';
   public static final char mdash = '—';
   public static final char middleDot = '·';
   /**
    * Written as an escape because a non-breaking space looks the same as an ordinary space in
    * source.
    */
   public static final char nbsp = '\u00a0';
   public static final char ndash = '–';
   public static final char notEqual = '≠';
   public static final char paragraph = '¶';
   public static final char plusMinus = '±';
   public static final char pound = '£';
   public static final char prime = '′';
   /**
    * Straight ASCII double quote, unlike the curly leftDoubleQuote and rightDoubleQuote.
    */
   public static final char quote = '"';
   public static final char registered = '®';
   public static final char rightDoubleQuote = '”';
   public static final char rightGuillemete = '»';
   public static final char rightSingleQuote = '’';
   public static final char section = '§';
   public static final char times = '×';
   public static final char tm = '™';
   public static final char almostEqual = '≈';
   /**
    * The constructor is private, so this is the only instance.
    */
   public static final Typography INSTANCE;

   private Typography() {
   }

   static {
      INSTANCE = new Typography();
   }
}
