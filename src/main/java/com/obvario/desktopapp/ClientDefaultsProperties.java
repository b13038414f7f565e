package com.obvario.desktopapp;

import org.springframework.boot.context.properties.ConfigurationProperties;

/**
 * Client defaults bound from the client.defaults.* properties.
 */
@ConfigurationProperties(prefix = "client.defaults")
public record ClientDefaultsProperties(String apiBaseUrl, String websocketUrl, String failoverPath, String updateUrl) {
}
