package com.id.shared.app.persist;

/**
 * Each constant is one bit, so any set of flags fits in a single long. Combine flags with | and
 * test them with &. A constant's bit position is its index in flags, flagsIsEditable and
 * flagNames.
 */
public class ID_ObjectFlags {
	// //////////////////////////
	// поля
	// //////////////////////////
	// флаги для внутреннего использования в ID_Object
	public final static long INITIALIZED = 0x0001L; // объект инициализирован
	// (прочитан из бд или
	// сохранен в бд действительными
	// значениями полей)
	public final static long MODIFIED = 0x0002L; // в объект после создания или
	// загрузки из бд были
	// внесены изменения
	public final static long USE_AUTO_INDEX = 0x0004L; // при имени объекта
	// (поле LOGIC_KEY) пустом
	// auto_index - вместо
	// индекса считаются все
	// объекты с пустым LOGIC_KEY.
	// В таком случае они должны
	// иметь одинаковые индексы. Например,
	// для задач!!!
	public final static long VALID = 0x0008L; // объект прошел проверку
	// правильности заполнения
	// полей
	public final static long ACTIVE = 0x0010L; // объект не помечен как
	// удаленный
	// Это НЕ флаг положительной логики цвета объекта (красный-зеленый),
	// а флаг работоспособности объекта в БД.
	// Зеленый-красный - ЭТО ColoredLine.colorFlag
	// внутренний признак для множества.
	public final static long LOCAL_OBJECT = 0x0020L; // этот объект создан
	// локально пользователем,
	// но даже если он
	// помечен для сохранения
	// в БД, будет храниться
	// только Локально.
	// Т.к. не имеет смысла сохранять
	// в БД объект,
	// который больше никому не нужен.
	// запрещается редактирование всего объекта.
	// Можно только, как обычно,
	// открепить от множеств
	// Пример: локальные задачи
	public final static long CAN_NOT_DELETE = 0x0040L; // нельзя удалять объект
	// Пример: задачи, проекты отчеты
	public final static long CAN_NOT_EDIT = 0x0080L; // запрещается только самостоятельное
	// редактирование всего
	// объекта или одного из
	// его полей, но всегда
	// можно внести изменения
	// в прикрепление к
	// множествам.
	// Также нельзя удалить
	// из зависимого множества,
	// которое CanNotDepend()
	// Пример: отчеты, в т.ч. проектные
	public final static long WATCHED_MODIFIED = 0x0100L; // за объектом
	// установлен
	// QBOM_WatchArgs и
	// изменения в нем или его
	// множествах (в т.ч. рекурсивно)
	// вызовут сработку

	// массив values
	// используются увеличенные значения вместо 0/1, чтобы иметь возможность
	// при помощи
	// OR (|) (присоединить/включить) или
	// AND (&) (проверить на включение/выделить) флагов
	// использовать
	// одно long-поле вместо множества boolean-полей
	public final static long[] flags = { //
			INITIALIZED, //
			MODIFIED, //
			USE_AUTO_INDEX, //
			VALID, //
			ACTIVE, //
			LOCAL_OBJECT, //
			CAN_NOT_DELETE, //
			CAN_NOT_EDIT, //
			WATCHED_MODIFIED, };

	/**
	 * Parallel to flags by index, so a new flag must be appended to all three arrays at the same
	 * position. Only VALID is marked editable.
	 */
	public final static boolean[] flagsIsEditable = new boolean[] { //
			false, // INITIALIZED
			false, // MODIFIED
			false, // USE_AUTO_INDEX
			true, // VALID
			false, // ACTIVE
			false, // LOCAL_OBJECT
			false, // CAN_NOT_DELETE
			false, // CAN_NOT_EDIT
			false, // WATCHED_MODIFIED
	};

	public final static String sINITIALIZED = "INITIALIZED";
	public final static String sMODIFIED = "MODIFIED";
	public final static String sUSE_AUTO_INDEX = "USE_AUTO_INDEX";
	/**
	 * Labels are not always the constant names: VALID shows as "Valid" and ACTIVE as "Active".
	 */
	public final static String sVALID = "Valid";
	public final static String sACTIVE = "Active";
	public final static String sLOCAL_OBJECT = "LOCAL_OBJECT";
	public final static String sCAN_NOT_DELETE = "CAN_NOT_DELETE";
	public final static String sCAN_NOT_EDIT = "CAN_NOT_EDIT";
	public final static String sWATCHED_MODIFIED = "WATCHED_MODIFIED";

	// описание названия флагов в объекте для сообщения пользователю
	// !!! порядок должен соответствовать свойствам !!!
	public final static String[] flagNames = new String[] { //
			sINITIALIZED, // INITIALIZED
			sMODIFIED, // MODIFIED
			sUSE_AUTO_INDEX, // USE_AUTO_INDEX
			sVALID, // VALID
			sACTIVE, // ACTIVE
			sLOCAL_OBJECT, // LOCAL_OBJECT
			sCAN_NOT_DELETE, // CAN_NOT_DELETE
			sCAN_NOT_EDIT, // CAN_NOT_EDIT
			sWATCHED_MODIFIED, // WATCHED_MODIFIED
	};

	/**
	 * id is the array index, not the bit value. getFlagName(3) returns "Valid", while passing
	 * VALID itself (8) returns "<unknown/unnamed flag '8'>". Out-of-range ids, negative ones
	 * included, give this placeholder instead of throwing.
	 */
	public static String getFlagName(int id) {
		String res;
		if (id < 0 || id >= flagNames.length) {
			res = "<unknown/unnamed flag '" + id + "'>";
		} else {
			res = flagNames[id];
		}
		return res;
	}
}
