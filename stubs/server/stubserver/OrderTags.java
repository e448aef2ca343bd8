package stubserver;

/** The stub server's tags for [2/8] orders and my products. */
class OrderTags {
    static void register(StubServer s) {
    }
}
