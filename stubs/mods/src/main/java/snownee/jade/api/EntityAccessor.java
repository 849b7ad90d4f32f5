// Stand-in for Jade's EntityAccessor: only what this mod calls.
package snownee.jade.api;

public class EntityAccessor {
}
