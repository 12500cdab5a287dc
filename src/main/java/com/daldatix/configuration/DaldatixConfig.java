package com.daldatix.configuration;

import com.typesafe.config.Config;
import com.typesafe.config.ConfigFactory;

/**
 * The application configuration (application.conf over reference.conf), loaded once.
 * A key that is missing everywhere throws com.typesafe.config.ConfigException.Missing.
 */
public class DaldatixConfig {

    private static final DaldatixConfig INSTANCE = new DaldatixConfig(ConfigFactory.load());

    private final Config config;

    private DaldatixConfig(Config config) {
        this.config = config;
    }

    public static DaldatixConfig getInstance() {
        return INSTANCE;
    }

    public int getInt(String key) {
        return config.getInt(key);
    }

    public boolean getBoolean(String key) {
        return config.getBoolean(key);
    }

    public long getLong(String key) {
        return config.getLong(key);
    }
}
