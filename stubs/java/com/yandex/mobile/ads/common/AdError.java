// Stand-in for the Yandex Mobile Ads SDK, which no registry serves: why a loaded ad could not be shown.
package com.yandex.mobile.ads.common;

public class AdError {
}
