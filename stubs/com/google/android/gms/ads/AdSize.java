// Stand-in for Google Mobile Ads: AdSize. The callers only hand sizes on, so it holds nothing.
package com.google.android.gms.ads;

public final class AdSize {
}
