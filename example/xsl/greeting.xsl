<?xml version="1.0" encoding="UTF-8"?>
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
    <xsl:output omit-xml-declaration="yes"/>
    <xsl:param name="greeting"/>
    <xsl:template match="/">
        <greeting><xsl:value-of select="$greeting"/>, order <xsl:value-of select="/order/id"/></greeting>
    </xsl:template>
</xsl:stylesheet>
