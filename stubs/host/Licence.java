package host;

import java.util.HashSet;
import java.util.Set;

/**
 * Stand-in for the host platform's licence service, which cannot be had here: it always refuses. No user holds the
 * AI platform's licence, and no process or agent has a licence assigned. No key, setting or date changes that.
 */
public class Licence {
    /** Whether the user holds the AI platform's licence. */
    public boolean hasLicense(Long userId) {
        return false;
    }

    /** The ids, of those given, of the entity's data that hold an assigned licence. */
    public Set<Long> getUseBizIds(String formId, Set<Long> ids) {
        return new HashSet<>();
    }
}
