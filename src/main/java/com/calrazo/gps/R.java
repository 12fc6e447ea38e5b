package com.calrazo.gps;

/** Solo la melodía del timbre. El resto de los recursos se generan al compilar. */
public final class R {
    private R() {}

    public static final class raw {
        /** Melodía del timbre de llamada. */
        public static int calrazo_timbre = 2131558402;

        private raw() {}
    }
}
