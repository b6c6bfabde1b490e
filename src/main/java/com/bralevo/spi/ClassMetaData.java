/*
 * Extends type metadata with field metadata and field type lookup by field number, slot number
 * arrays, an alias and instance creation.
 */
package com.bralevo.spi;

public interface ClassMetaData extends TypeMetaData
{
   FieldMetaData _getFieldMetaData(int fieldNo);

   TypeMetaData _getFieldTypeMetaData(int fieldNo);

   int[] _getRefSlotNums();

   int[] _getSlotNums();

   Object _newInstance();

   String _getAlias();
}
