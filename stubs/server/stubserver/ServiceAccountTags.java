package stubserver;

/** The stub server's tags for [8/8] the internet-service app's sign-in and account. */
class ServiceAccountTags {
    static void register(StubServer s) {
    }
}
