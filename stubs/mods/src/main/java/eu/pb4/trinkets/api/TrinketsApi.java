// Stand-in for Trinkets's TrinketsApi: only what this mod calls.
package eu.pb4.trinkets.api;

public class TrinketsApi {
}
