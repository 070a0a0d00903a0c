// Stand-in for an Adjust event: its token and revenue.
package com.adjust.sdk;

public class AdjustEvent {
    public final String token;
    public double revenue;
    public String currency;

    public AdjustEvent(String token) {
        this.token = token;
    }

    public void setRevenue(double revenue, String currency) {
        this.revenue = revenue;
        this.currency = currency;
    }
}
