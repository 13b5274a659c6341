// Stand-in for the host framework that loads the plug-in: a field that refers to another
// DataSource.
package com.belvenix.datasource;

public class RelationFieldInfo {

    private final String fieldName;
    private final String relatedDSName;
    private final String relatedFieldName;
    private final boolean multiple;
    private final boolean objectEncapsulated;

    public RelationFieldInfo(String fieldName, String relatedDSName, String relatedFieldName,
                             boolean multiple, boolean objectEncapsulated) {
        this.fieldName = fieldName;
        this.relatedDSName = relatedDSName;
        this.relatedFieldName = relatedFieldName;
        this.multiple = multiple;
        this.objectEncapsulated = objectEncapsulated;
    }

    public String getFieldName() { return fieldName; }

    public String getRelatedDSName() { return relatedDSName; }

    public String getRelatedFieldName() { return relatedFieldName; }

    public boolean isMultiple() { return multiple; }

    /** True when the field carries whole related records rather than their keys. */
    public boolean isObjectEncapsulated() { return objectEncapsulated; }
}
