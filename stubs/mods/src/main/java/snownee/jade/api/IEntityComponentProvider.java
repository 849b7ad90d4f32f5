// Stand-in for Jade's IEntityComponentProvider: only what this mod calls.
package snownee.jade.api;

public interface IEntityComponentProvider {
}
