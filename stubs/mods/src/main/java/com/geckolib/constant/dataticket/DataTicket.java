// Stand-in for GeckoLib's DataTicket: only what this mod calls.
package com.geckolib.constant.dataticket;

public class DataTicket<T> {
}
