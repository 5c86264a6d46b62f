/*
 * Repository database kinds; DbUtil treats any but ORACLE as MySQL.
 */
package quararix.util;

public enum DBType {
	MYSQL,
	ORACLE,
}
