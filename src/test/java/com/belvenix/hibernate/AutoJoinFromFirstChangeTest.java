/*
 * Runs the shared AutoJoinCases tests with the settings in txn_from_first_change.properties and
 * constructor flags true and false.
 */
package com.belvenix.hibernate;

/** hibernate.autoJoinTransactions=FROM_FIRST_CHANGE */
public class AutoJoinFromFirstChangeTest extends AutoJoinCases {
    static { settings("txn_from_first_change.properties"); }

    public AutoJoinFromFirstChangeTest() { super(true, false); }
}
