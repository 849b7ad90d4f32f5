// Stand-in for Jade's JadeUI: only what this mod calls.
package snownee.jade.api.ui;

public class JadeUI {
}
