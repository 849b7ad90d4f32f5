// Stand-in for Jade's IWailaClientRegistration: only what this mod calls.
package snownee.jade.api;

public class IWailaClientRegistration {
}
