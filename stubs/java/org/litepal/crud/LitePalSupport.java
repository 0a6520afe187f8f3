// Stand-in for the LitePal ORM (org.litepal): save() of a model object into SQLite.
package org.litepal.crud;

import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import org.litepal.LitePal;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A model whose declared fields are stored as one row of the table named after its class.
 */
public class LitePalSupport {

    /**
     * Inserts this object's fields as a new row, making the table first when it is missing.
     * False when the database refused it.
     */
    public boolean save() {
        List<String> columns = new ArrayList<>();
        List<Object> values = new ArrayList<>();
        try {
            for (Field field : getClass().getDeclaredFields()) {
                if (Modifier.isStatic(field.getModifiers()) || field.isSynthetic()) {
                    continue;
                }
                field.setAccessible(true);
                columns.add('"' + field.getName() + '"');
                values.add(field.get(this));
            }
            String table = '"' + getClass().getSimpleName() + '"';
            String marks = String.join(",", Collections.nCopies(columns.size(), "?"));
            SQLiteDatabase db = LitePal.getDatabase();
            db.execSQL("CREATE TABLE IF NOT EXISTS " + table
                    + " (id INTEGER PRIMARY KEY AUTOINCREMENT, " + String.join(",", columns) + ")");
            db.execSQL("INSERT INTO " + table + " (" + String.join(",", columns) + ") VALUES (" + marks + ")",
                    values.toArray());
            return true;
        } catch (SQLException | IllegalAccessException e) {
            return false;
        }
    }
}
