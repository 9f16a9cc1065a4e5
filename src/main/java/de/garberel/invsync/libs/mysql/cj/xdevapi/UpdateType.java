/*
 * Names the kinds of update operation, from plain set to array and merge-patch edits.
 */
package de.garberel.invsync.libs.mysql.cj.xdevapi;

public enum UpdateType {
   SET,
   ITEM_REMOVE,
   ITEM_SET,
   ITEM_REPLACE,
   ITEM_MERGE,
   ARRAY_INSERT,
   ARRAY_APPEND,
   MERGE_PATCH;
}
