// Stand-in for the MAT SDK's event item (com.mobileapptracker.MATEventItem): one line of a purchase.
package com.mobileapptracker;

public class MATEventItem {

    public final String item;
    public final int quantity;
    public final double unitPrice;
    public final double revenue;

    public MATEventItem(String item, int quantity, double unitPrice, double revenue) {
        this.item = item;
        this.quantity = quantity;
        this.unitPrice = unitPrice;
        this.revenue = revenue;
    }

    @Override
    public String toString() {
        return "{item=" + item + ", quantity=" + quantity + ", unit_price=" + unitPrice + ", revenue=" + revenue + "}";
    }
}
