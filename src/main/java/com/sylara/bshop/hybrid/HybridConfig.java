package com.sylara.bshop.hybrid;

import java.util.ArrayList;
import java.util.List;

/**
 * The hybrid bridge setup: the URL scheme of native links and the classes whose BridgeMethods
 * the page may invoke.
 */
public class HybridConfig {

    final String scheme;
    final List<Class> jsClazzes;

    private HybridConfig(Builder builder) {
        scheme = builder.scheme;
        jsClazzes = builder.jsClazzes;
    }

    public static class Builder {
        private String scheme;
        private final List<Class> jsClazzes = new ArrayList<>();

        public Builder scheme(String scheme) {
            this.scheme = scheme;
            return this;
        }

        /**
         * Each call adds one class.
         */
        public Builder js(Class clazz) {
            jsClazzes.add(clazz);
            return this;
        }

        public HybridConfig build() {
            return new HybridConfig(this);
        }
    }
}
