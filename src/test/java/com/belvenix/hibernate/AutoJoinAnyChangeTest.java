/*
 * Runs the shared AutoJoinCases tests with the settings in txn_any_change.properties and
 * constructor flags true and false.
 */
package com.belvenix.hibernate;

/** hibernate.autoJoinTransactions=ANY_CHANGE */
public class AutoJoinAnyChangeTest extends AutoJoinCases {
    static { settings("txn_any_change.properties"); }

    public AutoJoinAnyChangeTest() { super(true, false); }
}
