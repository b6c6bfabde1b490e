/*
 * Represents a persisted named link whose type marks it as plain text or a URL, and converts it to
 * and from CodeTextRecord. Setters store values and clear the cached toString and CodeTextRecord
 * forms, so each cache is rebuilt from current values on its next read. Each field read and write
 * goes through a static accessor that routes to the attached JDO StateManager when the object's
 * jdoFlags and manager allow, and otherwise touches the field directly. Field numbers are the
 * inherited count plus 0, 1 and 2 for link, linkName and linkType, in the order of jdoFieldNames.
 */
package com.id.shared.app.persist;

import com.id.shared.CodeTextRecord;
import com.id.shared.app.util.TextUtils;

import java.net.MalformedURLException;
import java.net.URL;

import javax.jdo.annotations.PersistenceCapable;
import javax.jdo.annotations.Persistent;
import javax.jdo.spi.JDOImplHelper;
import javax.jdo.spi.StateManager;

@PersistenceCapable
public class ExternalLink extends ID_Object {
	public static final transient int EXTERNAL_LINK_TYPE_TEXT = 0;
	public static final transient int EXTERNAL_LINK_TYPE_URL = 1;
	/**
	 * Highest type number; getAllLinkTypes sizes its array as this plus one, so types must stay
	 * numbered densely from 0 up to it.
	 */
	private transient static final int lastLinkType = EXTERNAL_LINK_TYPE_URL;
	@Persistent
	private String linkName;
	@Persistent
	private int linkType; // EXTERNAL_LINK_TYPE_...
	@Persistent
	private String link;

	/**
	 * Lazily built text form, reset to null by every setter.
	 */
	private transient String toString;
	/**
	 * Lazily built record form, reset to null by every setter.
	 */
	private transient CodeTextRecord toCodeTextRecord;

	/**
	 * Writes defaults first, then applies the arguments through the public setters, which also
	 * clear both caches.
	 */
	public ExternalLink(String linkName, int linkType, String link) {
		super();

		jdoSetlinkName(this, null);
		jdoSetlinkType(this, EXTERNAL_LINK_TYPE_TEXT);
		jdoSetlink(this, null);

		toString = null;
		toCodeTextRecord = null;

		setLinkName(linkName);
		setLinkType(linkType);
		setLink(link);
	}

	public ExternalLink(CodeTextRecord codeTextRecord) {
		// Maps text to the name, type to the type and code to the link, the reverse of the mapping
		// in toCodeTextRecord().
		this(codeTextRecord.text, codeTextRecord.type, codeTextRecord.code);
	}

	public ExternalLink() {
		super();

		jdoSetlinkName(this, null);
		jdoSetlinkType(this, EXTERNAL_LINK_TYPE_TEXT);
		jdoSetlink(this, null);

		toString = null;
		toCodeTextRecord = null;
	}

	// ///////////////////////
	// статические методы
	// ///////////////////////
	// collection of CodeTextRecords
	// CodeTextRecord.type - номер типа
	// CodeTextRecord.code - номер типа в виде строки
	// CodeTextRecord.text - описание типа
	private static transient CodeTextRecord[] allTypesCache;

	// ВНИМАНИЕ! каждый вызов возвращает ссылку на один и тот же массив
	public static CodeTextRecord[] getAllLinkTypes() {
		// Built once on first call: with lastLinkType 1 it holds two records, with codes "0" and
		// "1", texts "Text" and "URL" and id -1.
		if (allTypesCache == null) {
			allTypesCache = new CodeTextRecord[lastLinkType + 1];
			for (int i = 0; i < allTypesCache.length; ++i) {
				allTypesCache[i] = new CodeTextRecord(-1L, String.valueOf(i), getLinkTypeString(i), i);
			}
		}
		return allTypesCache;
	}

	/**
	 * Any number outside the two known types, negatives included, yields "unknown".
	 */
	public static String getLinkTypeString(int linkType) {
		switch (linkType) {
		case EXTERNAL_LINK_TYPE_TEXT:
			return "Text";
		case EXTERNAL_LINK_TYPE_URL:
			return "URL";
		}
		return "unknown";
	}

	// //////////////////////////
	// методы доступа к свойствам
	// //////////////////////////
	public String getLinkName() {
		return jdoGetlinkName(this);
	}

	public void setLinkName(String linkName) {
		jdoSetlinkName(this, linkName);
		toCodeTextRecord = null;
		toString = null;
	}

	public int getLinkType() {
		return jdoGetlinkType(this);
	}

	public void setLinkType(int linkType) {
		jdoSetlinkType(this, linkType);
		toCodeTextRecord = null;
		toString = null;
	}

	public String getLink() {
		return jdoGetlink(this);
	}

	public void setLink(String link) {
		jdoSetlink(this, link);
		toCodeTextRecord = null;
		toString = null;
	}

	// //////////////////////////
	// методы для работы с объектом
	// //////////////////////////
	@Override
	public boolean isSimilar(ID_Object o) {
		if (!(o instanceof ExternalLink)) {
			return false;
		}
		ExternalLink link = (ExternalLink) o;
		// Compares only the three persisted values, each String null-aware; inherited state is not
		// consulted here.
		if (jdoGetlinkName(this) == null) {
			if (link.getLinkName() != null) {
				return false;
			}
		} else if (jdoGetlinkName(this).equals(link.getLinkName()) == false) {
			return false;
		}
		if (jdoGetlinkType(this) != link.getLinkType()) {
			return false;
		}
		if (jdoGetlink(this) == null) {
			if (link.getLink() != null) {
				return false;
			}
		} else if (jdoGetlink(this).equals(link.getLink()) == false) {
			return false;
		}
		return true;
	}

	@Override
	public String toString() {
		// A null name or link appears as "null", because StringBuilder appends null that way.
		if (toString == null) {
			StringBuilder sb = new StringBuilder();
			sb.append("Name: ").append(getLinkName());
			sb.append("  Type: ").append(getLinkTypeString(getLinkType()));
			sb.append("  Link: ").append(getLink());
			toString = sb.toString();
		}
		return toString;
	}

	public CodeTextRecord toCodeTextRecord() {
		// Built once from the OID, the link as code, the name as text and the type, then reused
		// until a setter clears it.
		if (toCodeTextRecord == null) {
			toCodeTextRecord = new CodeTextRecord(this.getOID().toLong(), this.getLink(), this.getLinkName(),
					this.getLinkType());
		}
		return toCodeTextRecord;
	}

	/**
	 * Parses "name<sep>link" text; for example "Docs" with no separator gives text and code
	 * "Docs", and new URL throws for it, so the type stays TEXT.
	 */
	public static CodeTextRecord toCodeTextRecord(String toString, String valuesSeparator) {
		if (TextUtils.isEmpty(toString)) {
			return null;
		}
		String[] fields;
		// With no separator, the whole string is one field that serves as both name and link.
		if (valuesSeparator == null || valuesSeparator.isEmpty()) {
			// если символ-разделитель не указан - одно поле, оно же имя и ссылка
			fields = new String[] { toString };
		} else {
			fields = toString.trim().split(TextUtils.createRegularExpressionFromString(valuesSeparator));
		}
		String text = fields[0].trim();
		// A third or later field is ignored; with only one field the link repeats the name.
		String code = (fields.length > 1) ? fields[1].trim() : text;
		int type = EXTERNAL_LINK_TYPE_TEXT;
		try {
			// если возможно построить URL из текста, то укажем что это - URL
			new URL(code);
			// Reached only when java.net.URL accepts the code, which needs a protocol it knows,
			// such as http.
			type = EXTERNAL_LINK_TYPE_URL;
		} catch (MalformedURLException e) {
			// ничего не делаем - type уже = EXTERNAL_LINK_TYPE_TEXT
		}
		return new CodeTextRecord(-1L, code, text, type);
	}

	// -- members of the enhanced form (JDO 1.0.1)
	private static final int jdoInheritedFieldCount = ID_Object.jdoGetManagedFieldCount();
	/**
	 * Field numbers follow this array after the inherited ones: link, linkName, linkType.
	 */
	private static final String[] jdoFieldNames = {"link", "linkName", "linkType"};
	private static final Class[] jdoFieldTypes = {String.class, String.class, int.class};
	private static final byte[] jdoFieldFlags = {5, 5, 5};

	static {
		// Runs at class initialisation and registers the field metadata with a prototype built by
		// the no-argument constructor.
		JDOImplHelper.registerClass(ExternalLink.class, jdoFieldNames, jdoFieldTypes, jdoFieldFlags, ID_Object.class, new ExternalLink());
	}

	private static final String jdoGetlink(ExternalLink x) {
		// Defers to the manager only when flags are positive, a manager is attached and the field
		// is not yet loaded; otherwise returns the stored value.
		if (x.jdoFlags > 0 && x.jdoStateManager != null && !x.jdoStateManager.isLoaded(x, jdoInheritedFieldCount + 0))
			return x.jdoStateManager.getStringField(x, jdoInheritedFieldCount + 0, x.link);
		return x.link;
	}

	private static final void jdoSetlink(ExternalLink x, String newValue) {
		// Any nonzero flags with a manager send the write through the manager, which receives both
		// the old and the new value.
		if (x.jdoFlags != 0 && x.jdoStateManager != null)
			x.jdoStateManager.setStringField(x, jdoInheritedFieldCount + 0, x.link, newValue);
		else
			x.link = newValue;
	}

	private static final String jdoGetlinkName(ExternalLink x) {
		if (x.jdoFlags > 0 && x.jdoStateManager != null && !x.jdoStateManager.isLoaded(x, jdoInheritedFieldCount + 1))
			return x.jdoStateManager.getStringField(x, jdoInheritedFieldCount + 1, x.linkName);
		return x.linkName;
	}

	private static final void jdoSetlinkName(ExternalLink x, String newValue) {
		if (x.jdoFlags != 0 && x.jdoStateManager != null)
			x.jdoStateManager.setStringField(x, jdoInheritedFieldCount + 1, x.linkName, newValue);
		else
			x.linkName = newValue;
	}

	private static final int jdoGetlinkType(ExternalLink x) {
		if (x.jdoFlags > 0 && x.jdoStateManager != null && !x.jdoStateManager.isLoaded(x, jdoInheritedFieldCount + 2))
			return x.jdoStateManager.getIntField(x, jdoInheritedFieldCount + 2, x.linkType);
		return x.linkType;
	}

	private static final void jdoSetlinkType(ExternalLink x, int newValue) {
		if (x.jdoFlags != 0 && x.jdoStateManager != null)
			x.jdoStateManager.setIntField(x, jdoInheritedFieldCount + 2, x.linkType, newValue);
		else
			x.linkType = newValue;
	}

	public void jdoReplaceField(int index) {
		// The index is made relative to the inherited field count; 0, 1 and 2 follow
		// jdoFieldNames, and other indexes are passed up to ID_Object.
		switch (index - jdoInheritedFieldCount) {
		case 0: link = jdoStateManager.replacingStringField(this, index); return;
		case 1: linkName = jdoStateManager.replacingStringField(this, index); return;
		case 2: linkType = jdoStateManager.replacingIntField(this, index); return;
		default: super.jdoReplaceField(index);
		}
	}

	public void jdoProvideField(int index) {
		switch (index - jdoInheritedFieldCount) {
		case 0: jdoStateManager.providedStringField(this, index, link); return;
		case 1: jdoStateManager.providedStringField(this, index, linkName); return;
		case 2: jdoStateManager.providedIntField(this, index, linkType); return;
		default: super.jdoProvideField(index);
		}
	}

	protected void jdoCopyField(ExternalLink x, int index) {
		switch (index - jdoInheritedFieldCount) {
		case 0: link = x.link; return;
		case 1: linkName = x.linkName; return;
		case 2: linkType = x.linkType; return;
		default: super.jdoCopyField(x, index);
		}
	}

	/**
	 * Adds this class's three fields to the inherited count, giving the next free field number.
	 */
	protected static int jdoGetManagedFieldCount() {
		return 3 + jdoInheritedFieldCount;
	}

	public javax.jdo.spi.PersistenceCapable jdoNewInstance(StateManager sm) {
		ExternalLink result = new ExternalLink();
		// Flag 1 is positive, so reads on the new instance can be served by the manager through
		// the jdoGet accessors.
		result.jdoFlags = 1;
		result.jdoStateManager = sm;
		return result;
	}

	/**
	 * The object id argument is ignored.
	 */
	public javax.jdo.spi.PersistenceCapable jdoNewInstance(StateManager sm, Object oid) {
		return jdoNewInstance(sm);
	}
}
