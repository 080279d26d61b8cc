// Stand-in for the ads SDK: a request that fetches no ad.
package com.google.android.gms.ads;

public class AdRequest {
  public static final String DEVICE_ID_EMULATOR = "emulator";

  public static class Builder {
    /**
     * The id is ignored here; the SDK's builder records it as a test device.
     */
    public Builder addTestDevice(String id) {
      return this;
    }

    public AdRequest build() {
      return new AdRequest();
    }
  }
}
