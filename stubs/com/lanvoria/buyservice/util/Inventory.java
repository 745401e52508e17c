// Stand-in for the in-app billing helper's inventory: nothing can be bought here, so it is always empty.
package com.lanvoria.buyservice.util;

public class Inventory {
}
