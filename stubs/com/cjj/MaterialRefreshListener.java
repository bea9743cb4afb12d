/*
 * Stand-in for the listener of the MaterialRefreshLayout library (com.cjj), which can't be had
 * here: called when the user pulls the list down to refresh it.
 */
package com.cjj;

public abstract class MaterialRefreshListener {

    public abstract void onRefresh(MaterialRefreshLayout materialRefreshLayout);
}
