package com.obvario.desktopapp;

import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.scheduling.annotation.EnableScheduling;

/**
 * Spring configuration entry point. Components are picked up via component
 * scanning from {@code com.obvario.desktopapp}.
 */
@SpringBootApplication
@EnableScheduling
@EnableConfigurationProperties(ClientDefaultsProperties.class)
public class AppConfiguration {
}
