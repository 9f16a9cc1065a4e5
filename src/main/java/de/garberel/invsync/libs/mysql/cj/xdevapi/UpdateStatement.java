/*
 * Builds an update fluently: setting fields, filtering, ordering and limiting rows each return an
 * UpdateStatement, so the calls can be chained.
 */
package de.garberel.invsync.libs.mysql.cj.xdevapi;

import java.util.Map;

public interface UpdateStatement extends Statement<UpdateStatement, Result> {
   UpdateStatement set(Map<String, Object> fieldsAndValues);

   UpdateStatement set(String field, Object value);

   UpdateStatement where(String searchCondition);

   UpdateStatement orderBy(String... sortFields);

   UpdateStatement limit(long numberOfRows);
}
