package com.prilevel.androidtools.constants;

public class EnumConstants {

    /**
     * Device check verdicts. getValue() is the status the check server answers, and the order
     * follows it (values()[status + 1]): only values above UNKNOWN pass the check, and only OK
     * counts as a verified device.
     */
    public enum VERIFY_STATUS {
        ERROR(-1),
        UNKNOWN(0),
        BASIC_INTEGRITY(1),
        OK(2);

        private final int _value;

        VERIFY_STATUS(int value) {
            _value = value;
        }

        public int getValue() {
            return _value;
        }
    }

    public enum ANIMATION_TYPE implements com.prilevel.androidtools.interfaces.ANIMATION_TYPE {
        RIGHT_TO_LEFT
    }
}
