package stubserver;

/** The stub server's tags for [7/8] the internet-service app's screens. */
class ServiceTags {
    static void register(StubServer s) {
    }
}
