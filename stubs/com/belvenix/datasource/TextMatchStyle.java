// Stand-in for the host framework that loads the plug-in: how text criteria are matched.
package com.belvenix.datasource;

public enum TextMatchStyle {
    EXACT("exact"), SUBSTRING("substring"), STARTS_WITH("startsWith");

    private final String value;

    TextMatchStyle(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
