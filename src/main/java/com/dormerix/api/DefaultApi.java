package com.dormerix.api;

/**
 * The timing service's operations; it holds the client they go through.
 */
public class DefaultApi {
    private final ApiClient apiClient = new ApiClient();

    public ApiClient getApiClient() {
        return apiClient;
    }
}
