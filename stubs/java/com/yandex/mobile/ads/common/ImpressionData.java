// Stand-in for the Yandex Mobile Ads SDK, which no registry serves: data of a recorded ad impression.
package com.yandex.mobile.ads.common;

public class ImpressionData {
}
