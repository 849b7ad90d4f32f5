// Stand-in for Fabric API's RecipeSynchronization: only what this mod calls.
package net.fabricmc.fabric.api.recipe.v1.sync;

public class RecipeSynchronization {
}
