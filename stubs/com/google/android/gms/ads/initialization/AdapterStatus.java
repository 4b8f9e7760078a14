// Stand-in for Google Mobile Ads (not served): the state of one ad network adapter.
package com.google.android.gms.ads.initialization;

/**
 * Empty, unlike the SDK's, which reports each adapter's state.
 */
public interface AdapterStatus {
}
