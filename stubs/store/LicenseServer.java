package store;

/**
 * Stand-in for the app store's licence server, which cannot be had here. It answers every
 * licence check with a refusal, so the app runs as an unlicensed copy.
 */
public final class LicenseServer {

    private LicenseServer() {
    }

    /**
     * @return always false: the licence is refused.
     */
    public static boolean check(String packageName) {
        return false;
    }
}
