/*
 * Looks up an Android resource id by reflecting on a nested R class and reading its static int
 * field, rethrowing any failure unwrapped.
 */
package com.brirenix.pool;

import android.util.Log;

import java.lang.reflect.Field;

public class ResourceFileManager {

    public static String package_name = "com.selvevik.craft.play.pool.ball.fc4";
    public static int getResourceId(String packageName, String category, String fileName) {
        try {
            String className = "com.selvevik.craft.play.pool.ball.fc4.R$" + category;
            Log.w("tag111 forName", className);
            // Category "drawable" gives R$drawable, the nested class.
            Class<?> c = Class.forName(className);
            Field idField = c.getField(fileName);
            return idField.getInt(c);
        } catch (Throwable e) {
            // sneakyThrow never returns; the throw only satisfies the compiler.
            throw sneakyThrow(e);
        }
    }

    // Rethrows checked reflection exceptions without declaring them.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // T is erased at runtime, so the original exception passes through unchanged.
        throw (T) thrown;
    }
}
