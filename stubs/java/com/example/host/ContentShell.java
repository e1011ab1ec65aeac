/*
 * Stand-in for a device's content shell (stubs/, not engine code): boots the engine with the
 * stand-in plugin package through PluginHost and runs the commands of the file that the system
 * property "commands" names, one a line, printing each as "> line" and then its result:
 *   query URI | insert URI key=value ... | update URI key=value ... | delete URI
 *   call METHOD [ARG] | read URI | write URI TEXT | remove | install
 *   startservice ACTION [DATA-URI]
 * Run: mvn -q test -Dtest=ContentShell -Dcommands=stubs/example.commands
 */
package com.example.host;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;

import com.sonyericsson.socialengine.api.SocialEngineApi;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@RunWith(RobolectricTestRunner.class)
public class ContentShell {

    private static final Pattern PAIR = Pattern.compile("(\\w+)=(.*?)(?=\\s+\\w+=|$)");

    private final ContentResolver mResolver =
            RuntimeEnvironment.getApplication().getContentResolver();

    private PluginHost mHost;

    @Test
    public void run() throws Exception {
        String commands = System.getProperty("commands");
        if (commands == null) {
            throw new IllegalArgumentException("Name a commands file: -Dcommands=FILE");
        }
        ShadowLog.stream = System.out;
        mHost = new PluginHost();
        for (String line : Files.readAllLines(Paths.get(commands))) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            System.out.println("> " + line);
            int notified = mHost.notified.size();
            int broadcasts = mHost.broadcasts.size();
            try {
                execute(line.split("\\s+", 3));
            } catch (Exception e) {
                System.out.println("error: " + e.getClass().getSimpleName() + ": " + e.getMessage());
            }
            mHost.settle();
            for (Uri uri : mHost.notified.subList(notified, mHost.notified.size())) {
                System.out.println("notify: " + uri);
            }
            for (Intent intent : mHost.broadcasts.subList(broadcasts, mHost.broadcasts.size())) {
                System.out.println("broadcast: " + intent.getAction() + " " + intent.getData());
            }
        }
    }

    private void execute(String[] words) throws Exception {
        String command = words[0];
        Uri uri = words.length > 1 ? Uri.parse(words[1]) : null;
        String rest = words.length > 2 ? words[2] : null;
        if ("query".equals(command)) {
            // Projection, selection, arguments and sort order are always null here, so every
            // column and row comes back; Android's content command can pass them with
            // --projection, --where and --sort.
            printCursor(mResolver.query(uri, null, null, null, null));
        } else if ("insert".equals(command)) {
            System.out.println("uri: " + mResolver.insert(uri, values(rest)));
        } else if ("update".equals(command)) {
            System.out.println("count: " + mResolver.update(uri, values(rest), null, null));
        } else if ("delete".equals(command)) {
            System.out.println("count: " + mResolver.delete(uri, null, null));
        } else if ("call".equals(command)) {
            // The call always goes to SocialEngineApi.ROOT_URI, with the second word as the method
            // and the rest as the argument, whereas the content command takes the URI with --uri
            // and the method with --method.
            Bundle bundle = mResolver.call(SocialEngineApi.ROOT_URI, words[1], rest, null);
            List<String> pairs = new ArrayList<String>();
            if (bundle != null) {
                for (String key : bundle.keySet()) {
                    pairs.add(key + "=" + bundle.get(key));
                }
            }
            System.out.println(bundle == null ? "null" : "bundle: " + String.join(", ", pairs));
        } else if ("read".equals(command)) {
            byte[] bytes;
            try (AssetFileDescriptor afd = mResolver.openAssetFileDescriptor(uri, "r");
                    InputStream in = afd.createInputStream()) {
                bytes = in.readAllBytes();
            }
            System.out.println("bytes: " + bytes.length);
            try {
                String text = StandardCharsets.UTF_8.newDecoder().decode(ByteBuffer.wrap(bytes))
                        .toString();
                if (!text.matches("(?s).*[\\p{Cntrl}&&[^\\n\\t\\r]].*")) {
                    System.out.println("text: " + text);
                }
            } catch (CharacterCodingException e) {
                // Not text
            }
        } else if ("write".equals(command)) {
            byte[] bytes = (rest == null ? "" : rest).getBytes(StandardCharsets.UTF_8);
            try (AssetFileDescriptor afd = mResolver.openAssetFileDescriptor(uri, "w");
                    OutputStream out = afd.createOutputStream()) {
                out.write(bytes);
            }
            System.out.println("written: " + bytes.length);
        } else if ("remove".equals(command)) {
            mHost.remove();
        } else if ("install".equals(command)) {
            mHost.install();
        } else if ("startservice".equals(command)) {
            Intent intent = new Intent(words[1], rest == null ? null : Uri.parse(rest));
            intent.setPackage(PluginHost.ENGINE_AUTHORITY);
            mHost.startService(intent);
        } else {
            System.out.println("error: unknown command " + command);
        }
    }

    /**
     * Each value's type is guessed from its text: true or false becomes a Boolean, digits with an
     * optional minus an Integer, anything else a String, whereas the content command takes the
     * type explicitly in --bind name:type:value.
     */
    private static ContentValues values(String pairs) {
        ContentValues values = new ContentValues();
        Matcher m = PAIR.matcher(pairs == null ? "" : pairs);
        while (m.find()) {
            String value = m.group(2);
            if ("true".equals(value) || "false".equals(value)) {
                values.put(m.group(1), Boolean.valueOf(value));
            } else if (value.matches("-?\\d+")) {
                values.put(m.group(1), Integer.valueOf(value));
            } else {
                values.put(m.group(1), value);
            }
        }
        return values;
    }

    private static void printCursor(Cursor cursor) {
        if (cursor == null) {
            System.out.println("null");
            return;
        }
        try {
            while (cursor.moveToNext()) {
                List<String> pairs = new ArrayList<String>();
                for (int i = 0; i < cursor.getColumnCount(); i++) {
                    pairs.add(cursor.getColumnName(i) + "=" + cursor.getString(i));
                }
                System.out.println("row: " + String.join(", ", pairs));
            }
            System.out.println("rows: " + cursor.getCount());
        } finally {
            cursor.close();
        }
    }
}
