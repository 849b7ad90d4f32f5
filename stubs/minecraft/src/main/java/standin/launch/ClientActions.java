// Stand-in launcher, shared by the three loaders: the console's lines for the client's keys, screens and frames.
package standin.launch;

/** The {@code !} lines that reach the client itself: its keys, its screen's buttons and fields, a drawn frame. */
final class ClientActions {
    private ClientActions() {}

    static void register(Console console) {
    }
}
