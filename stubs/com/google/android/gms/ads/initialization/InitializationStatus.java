// Stand-in for Google Mobile Ads (not served): the ad network adapters found at start-up.
package com.google.android.gms.ads.initialization;

import java.util.Map;

public interface InitializationStatus {
    Map<String, ? extends AdapterStatus> getAdapterStatusMap();
}
