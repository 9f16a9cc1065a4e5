/*
 * Declares table operations: building insert, select, update and delete statements, counting rows,
 * and telling whether it is a view.
 */
package de.garberel.invsync.libs.mysql.cj.xdevapi;

import java.util.Map;

public interface Table extends DatabaseObject {
   InsertStatement insert();

   InsertStatement insert(String... projection);

   InsertStatement insert(Map<String, Object> fieldsAndValues);

   SelectStatement select(String... projection);

   UpdateStatement update();

   DeleteStatement delete();

   long count();

   boolean isView();
}
