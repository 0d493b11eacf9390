// Stand-in for Yandex Metrica's com.yandex.metrica.YandexMetricaConfig. The served
// com.yandex.android:mobmetricalib is an Android library with Google Play services parts that could
// not be checked under Robolectric here in time, so this plain stand-in keeps only the API key.
package com.yandex.metrica;

public class YandexMetricaConfig {
    private final String apiKey;

    private YandexMetricaConfig(String apiKey) {
        this.apiKey = apiKey;
    }

    public String getApiKey() {
        return apiKey;
    }

    public static Builder newConfigBuilder(String apiKey) {
        return new Builder(apiKey);
    }

    public static class Builder {
        private final String apiKey;

        Builder(String apiKey) {
            this.apiKey = apiKey;
        }

        public YandexMetricaConfig build() {
            return new YandexMetricaConfig(apiKey);
        }
    }
}
