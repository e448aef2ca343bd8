package stubserver;

/** The stub server's tags for [4/8] consultations, chat and notifications. */
class ConsultationTags {
    static void register(StubServer s) {
    }
}
