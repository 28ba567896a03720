/*
 * Stand-in for the native side of NSDBroadcast: the host program that loads this component through
 * JNI and implements sendResult is not on these machines. This Robolectric shadow takes its place
 * and keeps each code that it receives, in order.
 */
package CalvoVio;

import java.util.ArrayList;
import java.util.List;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

@Implements(NSDBroadcast.class)
public class ShadowNSDBroadcast {
    private static final List<Integer> sResults = new ArrayList<>();

    @Implementation
    protected static void sendResult(int result) {
        sResults.add(result);
    }

    /** The codes received so far, oldest first. */
    public static List<Integer> getResults() {
        return new ArrayList<>(sResults);
    }

    @Resetter
    public static void reset() {
        sResults.clear();
    }
}
