/*
 * Reports embedding flags for a field and for its items, keys and values, and gives its item type.
 */
package com.bralevo.spi;

public interface FieldMetaData
{
   boolean _getItemsEmbedded();

   boolean _getKeysEmbedded();

   boolean _getValuesEmbedded();

   boolean _getEmbedded();

   TypeMetaData _getItemType();
}
