// Stand-in for Jade's IWailaCommonRegistration: only what this mod calls.
package snownee.jade.api;

public class IWailaCommonRegistration {
}
