/*
 * Holds a public list of in-app products and has no other behavior.
 */
package com.norvetro.player.billing;

import java.util.List;

public class Billing {

    public List<InAppProduct> list;
}
