package com.ixririo.agentsquare;

/**
 * Minimal R stub holding the resource ids referenced by this module.
 */
public final class R {
    private R() {
    }

    public static final class string {
        public static int app_name = 0x7f080001;

        private string() {
        }
    }

    public static final class style {
        public static int Theme_AgentSquare = 0x7f090008;

        private style() {
        }
    }
}
