// Stand-in for the Yandex Mobile Ads SDK, which no registry serves: why an ad could not be loaded.
package com.yandex.mobile.ads.common;

public class AdRequestError {
}
