package com.elsarix.extension.androidx.transition;

public final class R {
    private R() {}

    public static final class string {
        private string() {}

        /**
         * The string ID for the extension ID value
         */

        public static final int transition_extensionid = 0x7f0d006d;    }
}
