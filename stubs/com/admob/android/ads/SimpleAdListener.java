// Stand-in for the ad SDK's listener base class, which speedbox's MyAdListener extends.
package com.admob.android.ads;

public class SimpleAdListener {
}
