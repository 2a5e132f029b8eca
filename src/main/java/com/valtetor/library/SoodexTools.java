package com.valtetor.library;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.NinePatch;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.NinePatchDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;

import androidx.core.content.res.ResourcesCompat;

import java.util.Random;

// small static helpers shared by the games: number and text parsing, time formats and drawables
public class SoodexTools {

    // modulo that stays positive for negative values
    public static int mod(int value, int divisor) {
        // Java's % keeps the sign of the value: -1 % 5 is -1, so mod(-1, 5) gives 4. The divisor
        // must be positive, and zero throws ArithmeticException.
        int result = value % divisor;
        return result < 0 ? result + divisor : result;
    }

    // parses "a|b|c" into the given array, as many values as fit
    public static void parseIntArray(String text, int[] out) {
        splitInts(text, out, '|');
    }

    // parses values separated by sep into the given array, as many values as fit
    public static void splitInts(String text, int[] out, char sep) {
        int[] values = splitInts(text, sep);
        // Extra values are dropped, and slots past the parsed ones keep their old contents.
        System.arraycopy(values, 0, out, 0, Math.min(values.length, out.length));
    }

    // parses values separated by sep; an empty text gives an empty array
    public static int[] splitInts(String text, char sep) {
        if (text == null || text.length() == 0) return new int[0];
        // Quoted because '|' is a regex metacharacter. The -1 limit keeps trailing empty parts, so
        // "1|2|" throws NumberFormatException instead of giving {1, 2}.
        String[] parts = text.split(java.util.regex.Pattern.quote(String.valueOf(sep)), -1);
        int[] values = new int[parts.length];
        // Spaces around a value are allowed: "1| 2" gives {1, 2}.
        for (int i = 0; i < parts.length; i++) values[i] = Integer.parseInt(parts[i].trim());
        return values;
    }

    // joins the values with '|'
    public static String joinIntArray(int[] values) {
        return joinInts(values, '|');
    }

    // joins the values with sep
    public static String joinInts(int[] values, char sep) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < values.length; i++) {
            if (i > 0) sb.append(sep);
            sb.append(values[i]);
        }
        return sb.toString();
    }

    // splits a '|' record into the given array, empty fields kept, missing ones left as they are
    public static void splitFields(String record, String[] out) {
        // The -1 limit keeps trailing empty fields: "a||" gives "a", "", "".
        String[] parts = record.split("\\|", -1);
        System.arraycopy(parts, 0, out, 0, Math.min(parts.length, out.length));
    }

    // joins fields into a '|' record, null fields written empty
    public static String joinFields(String[] fields) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < fields.length; i++) {
            if (i > 0) sb.append('|');
            // A null field is read back by splitFields as "", not null.
            if (fields[i] != null) sb.append(fields[i]);
        }
        return sb.toString();
    }

    // parses "x|y" into out[0], out[1]
    public static void parseFloatPair(String text, float[] out) {
        // Needs at least two parts, and any after the second are ignored.
        String[] parts = text.split("\\|");
        out[0] = Float.parseFloat(parts[0]);
        out[1] = Float.parseFloat(parts[1]);
    }

    public static String reverse(String text) {
        return new StringBuilder(text).reverse().toString();
    }

    // Fisher-Yates shuffle in place
    public static void shuffleArray(String[] array) {
        Random random = new Random();
        for (int i = array.length - 1; i > 0; i--) {
            // j runs from 0 to i inclusive, so an element may stay in place, which keeps every
            // order equally likely.
            int j = random.nextInt(i + 1);
            String swap = array[j];
            array[j] = array[i];
            array[i] = swap;
        }
    }

    // remaining time as "2d 03:04:05" (days only when there are any)
    public static String formatTime(long seconds, String dayLetter) {
        // A negative time shows as "00:00:00".
        if (seconds < 0) seconds = 0;
        long days = seconds / 86400;
        // Locale.ROOT keeps ASCII digits whatever the device locale. Example: 183845 s is 2 days
        // (172800) plus 11045 s, which gives "2d 03:04:05".
        String clock = String.format(java.util.Locale.ROOT, "%02d:%02d:%02d", (seconds % 86400) / 3600, (seconds % 3600) / 60, seconds % 60);
        return days > 0 ? days + dayLetter + " " + clock : clock;
    }

    // a duration as its two largest units, e.g. "1d 4h", "5m 10s"
    public static String formatDuration(int seconds, String d, String h, String m, String s) {
        int[] values = {seconds / 86400, (seconds % 86400) / 3600, (seconds % 3600) / 60, seconds % 60};
        String[] letters = {d, h, m, s};
        int first = 0;
        while (first < 3 && values[first] == 0) first++;
        String text = values[first] + letters[first];
        // Only the next unit is added, and only when it is not zero. 93784 gives "1d 2h", 3600
        // gives "1h", and 86460 (1d 0h 1m) gives "1d".
        if (first < 3 && values[first + 1] > 0) text += " " + values[first + 1] + letters[first + 1];
        return text;
    }

    public static Drawable loadDrawable(Resources res, int resId) {
        return ResourcesCompat.getDrawable(res, resId, null);
    }

    // decodes a bitmap resource scaled to the given size
    public static Drawable decodeDrawable(Resources res, int resId, int width, int height, boolean filter) {
        Bitmap source = BitmapFactory.decodeResource(res, resId);
        // Resources BitmapFactory cannot decode, such as XML drawables, are returned unscaled.
        if (source == null) return loadDrawable(res, resId);
        // Clamped to 1 px because createScaledBitmap throws on a zero width or height.
        Bitmap scaled = Bitmap.createScaledBitmap(source, Math.max(1, width), Math.max(1, height), filter);
        // createScaledBitmap can return the source itself when the size already matches. That
        // bitmap must not be recycled.
        if (scaled != source) source.recycle();
        return new BitmapDrawable(res, scaled);
    }

    // a nine-patch resource whose bounds are set to the given size
    public static NinePatchDrawable getNinePatch(Resources res, int resId, int width, int height) {
        Bitmap bitmap = BitmapFactory.decodeResource(res, resId);
        // The resource must be a compiled nine-patch bitmap. A plain one has no chunk.
        byte[] chunk = bitmap.getNinePatchChunk();
        NinePatchDrawable drawable = new NinePatchDrawable(res, new NinePatch(bitmap, chunk, null));
        drawable.setBounds(new Rect(0, 0, width, height));
        return drawable;
    }

    // drops the callbacks and drawables of a view tree so its bitmaps can be reclaimed
    public static void unbindDrawables(View view) {
        if (view == null) return;
        // Clearing the callback stops the drawable from holding a reference to this view.
        if (view.getBackground() != null) view.getBackground().setCallback(null);
        if (view instanceof ImageView) ((ImageView) view).setImageDrawable(null);
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) unbindDrawables(group.getChildAt(i));
            // AdapterView does not support removeAllViews (it throws
            // UnsupportedOperationException), so its children are only unbound.
            if (!(view instanceof AdapterView)) group.removeAllViews();
        }
    }
}
