<?xml version="1.0" encoding="UTF-8"?>
<!--
  Turns a DataSource's XML (its .ds.xml, or toXML of its config) into a Hibernate mapping
  document for a map entity: entity-name is the DataSource ID, the table is tableName or the ID,
  the primaryKey field is the id (native generator for type sequence, assigned otherwise) and
  every other field of a known type is a property.
-->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
    <xsl:output method="xml" indent="yes"/>

    <xsl:template name="hibernateType">
        <xsl:param name="type"/>
        <xsl:choose>
            <xsl:when test="$type = 'integer' or $type = 'sequence'">long</xsl:when>
            <xsl:when test="$type = 'float'">double</xsl:when>
            <xsl:when test="$type = 'boolean'">boolean</xsl:when>
            <xsl:when test="$type = 'date'">date</xsl:when>
            <xsl:when test="$type = 'datetime'">timestamp</xsl:when>
            <xsl:otherwise>string</xsl:otherwise>
        </xsl:choose>
    </xsl:template>

    <xsl:template match="/DataSource">
        <hibernate-mapping>
            <class entity-name="{@ID}">
                <xsl:attribute name="table">
                    <xsl:choose>
                        <xsl:when test="@tableName"><xsl:value-of select="@tableName"/></xsl:when>
                        <xsl:otherwise><xsl:value-of select="@ID"/></xsl:otherwise>
                    </xsl:choose>
                </xsl:attribute>
                <xsl:for-each select="fields/field[@primaryKey = 'true'][1]">
                    <id name="{@name}">
                        <xsl:attribute name="type">
                            <xsl:call-template name="hibernateType"><xsl:with-param name="type" select="@type"/></xsl:call-template>
                        </xsl:attribute>
                        <generator>
                            <xsl:attribute name="class">
                                <xsl:choose>
                                    <xsl:when test="@type = 'sequence'">native</xsl:when>
                                    <xsl:otherwise>assigned</xsl:otherwise>
                                </xsl:choose>
                            </xsl:attribute>
                        </generator>
                    </id>
                </xsl:for-each>
                <xsl:for-each select="fields/field[not(@primaryKey = 'true')][not(@includeFrom)][not(@customSQL = 'true')]
                        [not(@type) or @type = 'text' or @type = 'integer' or @type = 'sequence' or @type = 'float'
                         or @type = 'boolean' or @type = 'date' or @type = 'datetime']">
                    <property name="{@name}">
                        <xsl:attribute name="type">
                            <xsl:call-template name="hibernateType"><xsl:with-param name="type" select="@type"/></xsl:call-template>
                        </xsl:attribute>
                    </property>
                </xsl:for-each>
            </class>
        </hibernate-mapping>
    </xsl:template>
</xsl:stylesheet>
