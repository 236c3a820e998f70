package com.dormerix.api;

/**
 * Client settings for the timing service.
 */
public class ApiClient {
    private String basePath;

    public String getBasePath() {
        return basePath;
    }

    public ApiClient setBasePath(String basePath) {
        this.basePath = basePath;
        return this;
    }
}
