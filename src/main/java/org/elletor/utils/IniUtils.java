/*
 * Reads and writes key=value entries grouped under [section] headers in data.ini inside the app's
 * files directory. getValue scans line by line for the first matching key inside the named section
 * and returns its trimmed value. It falls back to the default when the file, section or key is
 * missing or reading fails. setValue loads the whole file, replaces the first matching key in the
 * section or inserts it directly under the header, and appends a new section at the end if none
 * exists. It then rewrites every line.
 */
package org.elletor.utils;

import android.content.Context;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.util.ArrayList;

public class IniUtils {

    // Get config file
    private static File getFile(Context context) {
        return new File(context.getFilesDir(), "data.ini");
    }

    // Read value
    public static String getValue(Context context, String section, String key, String defaultValue) {
        try {
            File file = getFile(context);
            if (!file.exists()) return defaultValue;

            BufferedReader reader = new BufferedReader(new FileReader(file));
            String line;
            String currentSection = "";

            while ((line = reader.readLine()) != null) {
                line = line.trim();
                // Lines are trimmed first, so an indented "[main]" still counts as a header.
                if (line.startsWith("[") && line.endsWith("]")) {
                    currentSection = line.substring(1, line.length() - 1);
                } else if (currentSection.equals(section)) {
                    if (line.contains("=")) {
                        // The limit of 2 keeps later '=' signs in the value: "url=a=b" yields key
                        // "url" and value "a=b".
                        String[] keyValue = line.split("=", 2);
                        // Both sides of the key are trimmed, so "name = x" matches key "name" and
                        // returns "x".
                        if (keyValue[0].trim().equals(key)) {
                            reader.close();
                            return keyValue[1].trim();
                        }
                    }
                }
            }
            reader.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return defaultValue;
    }

    // Write value
    public static void setValue(Context context, String section, String key, String value) {
        try {
            File file = getFile(context);
            ArrayList<String> lines = new ArrayList<>();

            // Read all existing data
            if (file.exists()) {
                BufferedReader reader = new BufferedReader(new FileReader(file));
                String line;
                while ((line = reader.readLine()) != null) {
                    lines.add(line);
                }
                reader.close();
            }

            boolean sectionFound = false;
            boolean valueWritten = false;

            for (int i = 0; i < lines.size(); i++) {
                String line = lines.get(i).trim();

                if (line.equals("[" + section + "]")) {
                    sectionFound = true;
                    int insertPos = i + 1;

                    // find exist key
                    for (int j = insertPos; j < lines.size(); j++) {
                        String currentLine = lines.get(j).trim();
                        if (currentLine.startsWith("[") && currentLine.endsWith("]")) {
                            break;
                        }
                        // The key must be followed directly by '=', so key "na" does not match
                        // "name=1". A line written as "name = x" is not matched either, and a new
                        // "name=value" is inserted under the header, which getValue then finds
                        // first.
                        if (currentLine.startsWith(key + "=")) {
                            // The replaced line is rebuilt as key=value, dropping any original
                            // spacing.
                            lines.set(j, key + "=" + value);
                            valueWritten = true;
                            break;
                        }
                    }
                    if (!valueWritten) {
                        // New keys go directly under the header, so they end up in reverse order:
                        // setting a and then b gives [s], b=..., a=....
                        lines.add(insertPos, key + "=" + value);
                    }
                    break;
                }
            }

            // if section is not found
            if (!sectionFound) {
                // The blank separator is added even when the file is new, so such a file starts
                // with an empty line.
                lines.add("");
                lines.add("[" + section + "]");
                lines.add(key + "=" + value);
            }

            // Write data to file
            BufferedWriter writer = new BufferedWriter(new FileWriter(file));
            for (String line : lines) {
                writer.write(line);
                writer.newLine();
            }
            writer.close();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
