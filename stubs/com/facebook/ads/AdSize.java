// Stand-in for Facebook Audience Network: AdSize. The callers only hand sizes on, so it holds nothing.
package com.facebook.ads;

public final class AdSize {
}
