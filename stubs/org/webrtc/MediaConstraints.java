// Stand-in for WebRTC's media constraints: mandatory and optional key-value pairs.
package org.webrtc;

import java.util.ArrayList;
import java.util.List;

public class MediaConstraints {
    public static class KeyValuePair {
        public final String key;
        public final String value;

        public KeyValuePair(String key, String value) {
            this.key = key;
            this.value = value;
        }
    }

    public final List<KeyValuePair> mandatory = new ArrayList<>();
    public final List<KeyValuePair> optional = new ArrayList<>();

    /**
     * WebRTC's own class has no such helper; here only the mandatory pairs are searched, the first
     * pair with the key decides, and a missing key gives false.
     */
    boolean isTrue(String key) {
        for (KeyValuePair pair : mandatory)
            if (pair.key.equals(key))
                return Boolean.parseBoolean(pair.value);
        return false;
    }
}
