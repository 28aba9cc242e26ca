package me.solnero.tv;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "me.solnero.tv";
  public static final String BUILD_TYPE = "release";
  public static final String APP_ENVIRONMENT = "production";
  public static final String API_BASE_URL = "https://api.videoapp-one.example";
  public static final String WEBSITE_BASE_URL = "https://videoapp-one.example";
  public static final String CLIENT_CONFIG_PUBLIC_KEYS = "k1:MFkwEwYHKoZIzj0CAQYIKoZIzj0DAQcDQgAE83W7hUURDzZXrI/MCuzgByUlnwEHOJ2pW0lFZ8qJjjIEYVkE/iJ7UBi04VQiNhyDfEqrFHy8s4BlujIwj618BQ==,k2:MFkwEwYHKoZIzj0CAQYIKoZIzj0DAQcDQgAEaMx7JsE4ZwoLJuyNygT5Ge2Et8unS21kC5z12eFr9dORiIx36FwvOfR5xWK9O8EzcYcJpwM6xPxtxYpfB1TbsQ==";
  public static final String CONFIG_URL = "https://api.videoapp-one.example/client-config";
  public static final String DOMAIN_CONFIG_JSON = "{\"schemaVersion\":1,\"configVersion\":1796742575166,\"supportEmail\":\"support@videoapp-one.example\",\"webBaseUrl\":\"https://videoapp-one.example\",\"apiBaseUrl\":\"https://api.videoapp-one.example\",\"uploadBaseUrl\":\"https://upload.videoapp-one.example\",\"mediaBaseUrl\":\"https://api.videoapp-one.example\",\"cdnBaseUrl\":\"https://cdn.videoapp-one.example\",\"hlsGatewayBaseUrl\":\"https://cdn.videoapp-one.example\",\"bootstrapUrls\":[\"https://api.videoapp-one.example/client-config\",\"https://videoapp-one.example/api/client-config\",\"https://config-mirror.example/client-config\",\"https://api.videoapp-two.example/client-config\",\"https://api.videoapp-three.example/client-config\",\"https://api.videoapp-five.example/client-config\",\"https://api.videoapp-six.example/client-config\",\"https://api.videoapp-seven.example/client-config\"],\"legacyWebOrigins\":[\"https://www.videoapp-one.example\",\"https://videoapp-two.example\",\"https://www.videoapp-two.example\",\"https://videoapp-three.example\",\"https://www.videoapp-three.example\",\"https://videoapp-four.example\",\"https://www.videoapp-four.example\",\"https://videoapp-five.example\",\"https://www.videoapp-five.example\",\"https://videoapp-six.example\",\"https://www.videoapp-six.example\",\"https://videoapp-seven.example\",\"https://www.videoapp-seven.example\",\"https://videoapp-eight.example\",\"https://www.videoapp-eight.example\"],\"legacyApiOrigins\":[\"https://api.videoapp-two.example\",\"https://api.videoapp-three.example\",\"https://api.videoapp-four.example\",\"https://api.videoapp-five.example\",\"https://api.videoapp-six.example\",\"https://api.videoapp-seven.example\",\"https://api.videoapp-eight.example\"],\"legacyMediaOrigins\":[\"https://cdn.videoapp-two.example\",\"https://upload.videoapp-two.example\",\"https://cdn.videoapp-three.example\",\"https://upload.videoapp-three.example\",\"https://cdn.videoapp-four.example\",\"https://upload.videoapp-four.example\",\"https://cdn.videoapp-five.example\",\"https://upload.videoapp-five.example\",\"https://cdn.videoapp-six.example\",\"https://upload.videoapp-six.example\",\"https://cdn.videoapp-seven.example\",\"https://upload.videoapp-seven.example\",\"https://cdn.videoapp-eight.example\",\"https://upload.videoapp-eight.example\"]}";
  public static final int VERSION_CODE = 32;
  public static final String VERSION_NAME = "0.2.31";
}
