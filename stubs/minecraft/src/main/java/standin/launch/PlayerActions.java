// Stand-in launcher, shared by the three loaders: the console's lines for the player's mouse and hotbar.
package standin.launch;

/** The {@code !} lines that do what a player does with items, entities and menus (README, Start). */
final class PlayerActions {
    private PlayerActions() {}

    static void register(Console console) {
    }
}
