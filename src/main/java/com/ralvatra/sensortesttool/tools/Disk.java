package com.ralvatra.sensortesttool.tools;

import android.os.Environment;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public class Disk {
    /**
     * The whole text, as UTF-8, of a file in external storage. A missing file throws.
     */
    public static String readExternalTextFile(String name) throws IOException {
        File file = new File(Environment.getExternalStorageDirectory(), name);
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }
}
