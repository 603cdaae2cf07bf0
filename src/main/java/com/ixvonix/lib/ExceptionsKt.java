package com.ixvonix.lib;

/**
 * Metadata on a facade class; only the private constructor is declared here.
 */
@Metadata(
   mv = {1, 1, 15},
   bv = {1, 0, 3},
   k = 4,
   d1 = {"kotlin/ExceptionsKt__ExceptionsKt"},
   xi = 1
)
public final class ExceptionsKt extends ExceptionsKt__ExceptionsKt {
   // Private so the class is never instantiated.
   private ExceptionsKt() {
   }
}
