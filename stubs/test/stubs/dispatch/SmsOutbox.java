package stubs.dispatch;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the SMS gateway through which the dispatch server sends passwords: an outbox that a run can read.
 */
public final class SmsOutbox {
    private static final List<String[]> SENT = new ArrayList<>();

    private SmsOutbox() {
    }

    static synchronized void send(String phone, String text) {
        SENT.add(new String[]{phone, text});
        System.out.println("SMS to " + phone + ": " + text.replace('\n', ' '));
    }

    /**
     * The newest message sent to phone, or null.
     */
    public static synchronized String last(String phone) {
        for (int i = SENT.size() - 1; i >= 0; i--) {
            if (SENT.get(i)[0].equals(phone)) {
                return SENT.get(i)[1];
            }
        }
        return null;
    }

    /**
     * The newest message sent to anyone, or null.
     */
    public static synchronized String last() {
        return SENT.isEmpty() ? null : SENT.get(SENT.size() - 1)[1];
    }
}
