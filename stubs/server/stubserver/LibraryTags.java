package stubserver;

/** The stub server's tags for [3/8] library, feed posts and community. */
class LibraryTags {
    static void register(StubServer s) {
    }
}
