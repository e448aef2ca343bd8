package stubserver;

/** The stub server's tags for [5/8] blood requests, school feedback and costs. */
class BloodTags {
    static void register(StubServer s) {
    }
}
