/*
 * Wraps android.util.Log, using the source class's simple name as the tag, and gathers unrelated
 * helpers. The public fromJson and parseList parse text and turn JSONException into
 * IllegalArgumentException. They then call the private fromJson, which builds the object and calls
 * findField and convert for each key. convert calls back into fromJson for nested objects, so
 * nested JSON builds nested models. No state is kept between calls.
 */
package eldano.sinde.baselibrary.utility;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;
import android.media.AudioAttributes;
import android.media.SoundPool;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

/**
 * Logging tagged with the caller's class name, and small helpers the app and widgets share: JSON to
 * objects, sorting, sound, text placement.
 */
public class LogUtil {

    public static void log(Class<?> source, String message) {
        Log.v(source.getSimpleName(), message);
    }

    public static void debug(Class<?> source, String message) {
        Log.d(source.getSimpleName(), message);
    }

    public static void info(Class<?> source, String message) {
        Log.i(source.getSimpleName(), message);
    }

    /**
     * Builds an instance of type with its no-argument constructor and sets each field named like a
     * key of the JSON object. Keys without a field are skipped.
     */
    public static <T> T fromJson(String json, Class<T> type) {
        try {
            return fromJson(new JSONObject(json), type);
        } catch (JSONException e) {
            throw new IllegalArgumentException("not a JSON object: " + json, e);
        }
    }

    /**
     * One instance of type per object of the JSON array, as fromJson builds it.
     */
    public static <T> List<T> parseList(String json, Class<T> type) {
        try {
            JSONArray array = new JSONArray(json);
            List<T> list = new ArrayList<>(array.length());
            for (int i = 0; i < array.length(); i++) {
                // getJSONObject throws when an element is not an object, so an array such as [1,
                // 2] fails as a whole instead of skipping entries.
                list.add(fromJson(array.getJSONObject(i), type));
            }
            return list;
        } catch (JSONException e) {
            throw new IllegalArgumentException("not a JSON array of objects: " + json, e);
        }
    }

    public static <T> void sort(List<T> list, Comparator<? super T> comparator) {
        Collections.sort(list, comparator);
    }

    /**
     * Plays the raw sound resource once it is loaded, repeating it loop more times (-1 without
     * end). Release the returned pool to stop it.
     */
    public static SoundPool playSound(Context context, int rawResId, final int loop) {
        SoundPool soundPool = new SoundPool.Builder()
                .setMaxStreams(1)
                .setAudioAttributes(new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_ALARM).build())
                .build();
        soundPool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
            @Override
            public void onLoadComplete(SoundPool pool, int sampleId, int status) {
                // Loading is asynchronous, so playback waits for this callback. Status 0 means the
                // sample loaded; any other status plays nothing. Playback uses full volume on both
                // sides, priority 1, the caller's loop count and normal rate.
                if (status == 0) {
                    pool.play(sampleId, 1f, 1f, 1, loop, 1f);
                }
            }
        });
        // The returned pool is not released here; the caller must release it to stop playback.
        soundPool.load(context, rawResId, 1);
        return soundPool;
    }

    /**
     * The baseline point that centres a line of text in rect, for a paint aligned to the centre.
     */
    public static PointF getTextCenter(RectF rect, Paint paint) {
        Paint.FontMetrics metrics = paint.getFontMetrics();
        // Ascent is negative and descent positive, so subtracting their mean moves the baseline
        // below the centre. With ascent -30, descent 10 and centerY 50, the baseline is 60 and the
        // glyphs span 30 to 70, centred on 50.
        return new PointF(rect.centerX(), rect.centerY() - (metrics.ascent + metrics.descent) / 2);
    }

    private static <T> T fromJson(JSONObject object, Class<T> type) throws JSONException {
        T result;
        try {
            Constructor<T> constructor = type.getDeclaredConstructor();
            constructor.setAccessible(true);
            result = constructor.newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException(type.getName() + " has no no-argument constructor", e);
        }
        Iterator<String> keys = object.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            Field field = findField(type, key);
            // A JSON null leaves the field at its constructed value, as does a key with no
            // matching field.
            if (field == null || object.isNull(key)) {
                continue;
            }
            try {
                // Conversion errors are not caught and reach the caller, such as
                // NumberFormatException for non-numeric text in a number field.
                field.set(result, convert(object.get(key), field.getType()));
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
        return result;
    }

    private static Field findField(Class<?> type, String name) {
        // Searches from the class up to Object and returns the first non-static field with that
        // name; a static field is passed over and the superclass is tried.
        for (Class<?> c = type; c != null && c != Object.class; c = c.getSuperclass()) {
            try {
                Field field = c.getDeclaredField(name);
                if (!Modifier.isStatic(field.getModifiers())) {
                    field.setAccessible(true);
                    return field;
                }
            } catch (NoSuchFieldException ignored) {
                // look in the superclass
            }
        }
        return null;
    }

    private static Object convert(Object value, Class<?> type) throws JSONException {
        if (type == String.class) {
            return value.toString();
        }
        if (type == int.class || type == Integer.class) {
            // Numbers are narrowed with intValue, so 3.9 becomes 3; numeric text is parsed, so
            // "42" becomes 42.
            return value instanceof Number ? ((Number) value).intValue() : Integer.parseInt(value.toString());
        }
        if (type == long.class || type == Long.class) {
            return value instanceof Number ? ((Number) value).longValue() : Long.parseLong(value.toString());
        }
        if (type == double.class || type == Double.class) {
            return value instanceof Number ? ((Number) value).doubleValue() : Double.parseDouble(value.toString());
        }
        if (type == float.class || type == Float.class) {
            return value instanceof Number ? ((Number) value).floatValue() : Float.parseFloat(value.toString());
        }
        if (type == boolean.class || type == Boolean.class) {
            if (value instanceof Number) {
                // A number counts as true when it is non-zero after intValue, so 0.5 is false;
                // text is true only for "true", ignoring case.
                return ((Number) value).intValue() != 0;
            }
            return Boolean.parseBoolean(value.toString());
        }
        // A nested object is built recursively unless the field can hold the JSONObject itself, as
        // a field typed Object or JSONObject can.
        if (value instanceof JSONObject && !type.isAssignableFrom(JSONObject.class)) {
            return fromJson((JSONObject) value, type);
        }
        // Anything else, such as a JSONArray, is passed unchanged to field.set.
        return value;
    }
}
