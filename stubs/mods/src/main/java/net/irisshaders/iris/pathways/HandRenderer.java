// Stand-in for Iris's HandRenderer: only what this mod calls.
package net.irisshaders.iris.pathways;

public class HandRenderer {
}
