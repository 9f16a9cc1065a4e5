/*
 * Enumerates column value kinds: integer widths, floating and decimal, JSON, string, bytes,
 * temporal, set, enum and geometry.
 */
package de.garberel.invsync.libs.mysql.cj.xdevapi;

public enum Type {
   BIT,
   TINYINT,
   SMALLINT,
   MEDIUMINT,
   INT,
   BIGINT,
   FLOAT,
   DECIMAL,
   DOUBLE,
   JSON,
   STRING,
   BYTES,
   TIME,
   DATE,
   DATETIME,
   TIMESTAMP,
   SET,
   ENUM,
   GEOMETRY;
}
