/*
 * Runs the shared AutoJoinCases tests with the settings in txn_none.properties and constructor
 * flags false and false.
 */
package com.belvenix.hibernate;

/** hibernate.autoJoinTransactions=NONE */
public class AutoJoinNoneTest extends AutoJoinCases {
    static { settings("txn_none.properties"); }

    public AutoJoinNoneTest() { super(false, false); }
}
