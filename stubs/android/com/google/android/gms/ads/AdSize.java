// Stand-in for the ads SDK: a size that fetches no ad.
package com.google.android.gms.ads;

public class AdSize {
  public static final AdSize SMART_BANNER = new AdSize();
}
