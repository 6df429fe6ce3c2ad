/*
 * Holds ConfigManager's settings in final fields. The Builder collects them and build copies them
 * into a new object, so later Builder changes do not reach it.
 */
package com.zenratra.auth.config;

/**
 * Options for ConfigManager, made with its Builder.
 */
public class ConfigOptions {

    public final boolean developerMode;

    private ConfigOptions(Builder builder) {
        developerMode = builder.developerMode;
    }

    public static class Builder {
        /**
         * Stays false unless setDeveloperMode is called.
         */
        private boolean developerMode;

        public Builder setDeveloperMode(boolean developerMode) {
            this.developerMode = developerMode;
            return this;
        }

        public ConfigOptions build() {
            return new ConfigOptions(this);
        }
    }
}
