/*
 * Reads and rewrites small line-based text files stored at path + target, where path is a plain
 * prefix that must end with a separator. Every public file operation is static synchronized, so
 * within one process these calls run one at a time. The line editors read the whole file through a
 * BufferedReader into a buffer and then pass the full text to writeFile, which replaces the file.
 * findLine instead maps the file into memory and scans it with regular expressions. Failures are
 * logged and returned as false or null rather than thrown.
 */
package jp.evvetro.android.obfuscated.util;

import android.content.Context;
import android.os.Environment;
import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.CharBuffer;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class FileUtils {

    // charset decoder
    private static final Charset charset = Charset.forName("UTF-8");
    /**
     * The decoder is shared, and a CharsetDecoder keeps state between uses. It is reached only
     * through findLine, whose class lock stops two decodes from overlapping.
     */
    private static final CharsetDecoder decoder = charset.newDecoder();
    /**
     * Matches one line together with its "\n" or "\r\n" ending. Because "." stops at line
     * terminators, text after the last line break is never matched.
     */
    private static final Pattern lineEndPattern = Pattern.compile(".*\r?\n");

    /**
     * Concatenates path onto the app's private data directory as is, so path should begin with a
     * separator, for example "/files/".
     */
    public static String getAppDataPath(Context context, String path) {
        return (context.getApplicationInfo()).dataDir + path;
    }




    /**
     * Returns null unless external storage is emulated; otherwise returns the external storage
     * root with path appended.
     */
    public static String getExternalPath(String path) {
        return Environment.isExternalStorageEmulated() ? Environment.getExternalStorageDirectory().getPath() + path : null;
    }

    /**
     * Adds "\n" to line, creates the directory path if it is missing, and writes to path + target.
     * It appends when append is true and replaces the file otherwise. An empty line, an empty path
     * or a null context gives false without touching the disk.
     */
    public static synchronized boolean appendLine(Context context, String target, String path, String line, boolean append) {
        if(TextUtils.isEmpty(line) || context == null || TextUtils.isEmpty(path)) {
            return false;
        }

        // append line break
        line += "\n";

        File folder = new File(path);
        if(!folder.exists()) {
            folder.mkdirs();
        }

        return writeFile(path + target, line, append);
    }

    /**
     * queryString is compiled as a regular expression, not literal text. Returns the first line in
     * which the pattern occurs anywhere, with that line's ending still attached. Returns null for
     * empty inputs, a missing or unreadable file, or no match.
     */
    public synchronized static String findLine(Context context, String target, String path, String queryString) {
        if(TextUtils.isEmpty(queryString) || TextUtils.isEmpty(target) || TextUtils.isEmpty(path)) {
            return null;
        }
        File file = new File(path + target);
        if(!file.exists() || !file.isFile() || !file.canRead()) {
            return null;
        }

        Pattern pattern = Pattern.compile(queryString);

        return findLineInFile(file, pattern);
    }

    /**
     * Returns the file's non-empty lines in order, without their endings. Returns null for empty
     * inputs, a missing file, or a failure while reading or closing.
     */
    public synchronized static List<String> readLines(String target, String path) {
        if(TextUtils.isEmpty(target) || TextUtils.isEmpty(path)) {
            return null;
        }
        File file = new File(path + target);
        if(!file.exists() || !file.isFile()) {
            return null;
        }

        String line = null;

        List<String> lineList = new ArrayList<String>();

        FileInputStream fileInputStream = null;
        InputStreamReader inputStreamReader = null;
        BufferedReader bufferedReader = null;

        try {
            fileInputStream = new FileInputStream(file);
            inputStreamReader = new InputStreamReader(fileInputStream);
            bufferedReader = new BufferedReader(inputStreamReader);

            while((line = bufferedReader.readLine()) != null) {
                if(!TextUtils.isEmpty(line)) {
                    lineList.add(line);
                }
            }
        } catch(Exception e) {
            Logger.d();
            lineList = null;
        } finally {
            try {
                bufferedReader.close();
                inputStreamReader.close();
                fileInputStream.close();
            } catch(Exception e) {
                Logger.d();
                lineList = null;
            }
        }

        return lineList;
    }

    /**
     * Each line that contains targetLine as plain text is replaced whole by replaceLine, so
     * targetLine "id=3" also replaces "id=31,x". Everything is written back with "\n" endings, so
     * a file with "\r\n" endings comes back with "\n".
     */
    public synchronized static boolean replaceLines(Context context, String target, String path, String targetLine, String replaceLine) {
        if(TextUtils.isEmpty(target) || TextUtils.isEmpty(path) || TextUtils.isEmpty(targetLine))  {
            return false;
        }
        File file = new File(path + target);
        if(!file.exists() || !file.isFile() || !file.canWrite() || !file.canRead()) {
            return false;
        }

        StringBuffer buffer = new StringBuffer("");
        String line = null;

        FileInputStream fileInputStream = null;
        InputStreamReader inputStreamReader = null;
        BufferedReader bufferedReader = null;

        try {
            fileInputStream = new FileInputStream(file);
            inputStreamReader = new InputStreamReader(fileInputStream);
            bufferedReader = new BufferedReader(inputStreamReader);

            while ((line = bufferedReader.readLine()) != null) {
                if(line.contains(targetLine)) {
                    buffer.append(replaceLine).append("\n");
                } else {
                    buffer.append(line).append("\n");
                }
            }
        } catch (IOException e) {
            Logger.d();
            return false;
        } catch (Exception e) {
            Logger.d();
            return false;
        } finally {
            try {
                bufferedReader.close();
                inputStreamReader.close();
                fileInputStream.close();
            } catch (Exception e) {
                Logger.d();
                return false;
            }
        }

        return writeFile(path + target, buffer.toString(), false);
    }

    /**
     * linesList holds zero-based line numbers to drop. Numbers past the end or repeated numbers
     * have no extra effect. For lines "a", "b" and "c" with the list [0, 2], only "b\n" is written
     * back.
     */
    public synchronized static boolean removeLinesAt(Context context, String target, String path, List<Integer> linesList) {
        if(TextUtils.isEmpty(target) || TextUtils.isEmpty(path))  {
            return false;
        }
        File file = new File(path + target);
        if(!file.exists() || !file.isFile() || !file.canWrite() || !file.canRead()) {
            return false;
        }

        StringBuffer buffer = new StringBuffer("");
        String line = null;

        FileInputStream fis = null;
        InputStreamReader isr = null;
        BufferedReader br = null;

        int lineNumber = 0;
        boolean isTargetLines = false;
        try {
            fis = new FileInputStream(file);
            isr = new InputStreamReader(fis);
            br = new BufferedReader(isr);

            while ((line = br.readLine()) != null) {
                isTargetLines = false;
                for(Integer index : linesList) {
                    if(lineNumber == index) {
                        isTargetLines = true;
                    }
                }
                if(isTargetLines == false) {
                    buffer.append(line).append("\n");
                }
                lineNumber++;
            }
        } catch (IOException e) {
            Logger.d();
            return false;
        } finally {
            try {
                br.close();
                isr.close();
                fis.close();
            } catch (Exception e) {
                Logger.d();
                return false;
            }
        }

        return writeFile(path + target, buffer.toString(), false);
    }


    /**
     * Drops every line that contains targetLine as plain text and rewrites the rest. If every line
     * matches, the file is left empty rather than deleted.
     */
    public synchronized static boolean removeLinesContaining(Context context, String target, String path, String targetLine) {
        if(TextUtils.isEmpty(targetLine) || TextUtils.isEmpty(target) || TextUtils.isEmpty(path))  {
            return false;
        }
        File file = new File(path + target);
        if(!file.exists() || !file.isFile() || !file.canWrite() || !file.canRead()) {
            return false;
        }

        StringBuffer buffer = new StringBuffer("");
        String line = null;

        FileInputStream fis = null;
        InputStreamReader isr = null;
        BufferedReader br = null;

        try {
            fis = new FileInputStream(file);
            isr = new InputStreamReader(fis);
            br = new BufferedReader(isr);

            while ((line = br.readLine()) != null) {
                if(!line.contains(targetLine)) {
                    buffer.append(line).append("\n");
                }
            }
        } catch (IOException e) {
            Logger.d();
            return false;
        } finally {
            try {
                br.close();
                isr.close();
                fis.close();
            } catch (Exception e) {
                Logger.d();
                return false;
            }
        }

        return writeFile(path + target, buffer.toString(), false);
    }

    /**
     * Returns false for empty inputs, a null context or a missing file; otherwise it returns the
     * result of File.delete.
     */
    public static synchronized boolean deleteFile(Context context, String target, String path) {
        if(context == null || TextUtils.isEmpty(target) || TextUtils.isEmpty(path)) {
            return false;
        }

        File file = new File(path + target);
        if(!file.exists()) {
            return false;
        }

        return file.delete();
    }

    /**
     * Makes path + target writable again after it could not be read: an unreadable file is
     * deleted and its parent directory is created when missing. Returns true when the file is
     * gone and the directory exists.
     */
    public static synchronized boolean recover(Context context, String path, String target) {
        if(context == null || TextUtils.isEmpty(path) || TextUtils.isEmpty(target)) {
            return false;
        }

        File file = new File(path + target);
        // An existing file that cannot be deleted stops here, before the parent directory is
        // checked.
        if(file.exists() && !file.delete()) {
            return false;
        }

        File folder = file.getParentFile();
        return folder.exists() || folder.mkdirs();
    }


    /**
     * Maps the whole file read-only and decodes it as UTF-8 in one step. Bytes that are not valid
     * UTF-8 raise a CharacterCodingException, an IOException, which gives null. An empty file
     * decodes to an empty buffer and also gives null.
     */
    private static String findLineInFile(File file, Pattern pattern) {
        String ret = null;
        FileChannel fileChannel = null;
        FileInputStream fileInputStream = null;
        try {
            fileInputStream = new FileInputStream(file);
            fileChannel = fileInputStream.getChannel();
            int bufferSize = (int)fileChannel.size();
            MappedByteBuffer mappedByteBuffer = fileChannel.map(FileChannel.MapMode.READ_ONLY, 0L, bufferSize);
            CharBuffer charBuffer = decoder.decode(mappedByteBuffer);

            ret = findLineInBuffer(charBuffer, pattern);
        } catch (IOException e) {
            Logger.d();
            ret = null;
        } finally {
            try {
                fileChannel.close();
                fileInputStream.close();
            } catch(Exception e) {
                Logger.d();
                ret = null;
            }
        }

        return ret;
    }

    /**
     * Walks the buffer one terminated line at a time, reusing a single Matcher for the query, and
     * stops at the first line where the pattern occurs.
     */
    private static String findLineInBuffer(CharBuffer charBuffer, Pattern pattern) {
        Matcher lineEndMatcher = lineEndPattern.matcher(charBuffer);
        Matcher patternMatcher = null;

        String ret = null;
        boolean patternFound = false;

        while(lineEndMatcher.find()) {
            String line = lineEndMatcher.group();
            if(patternMatcher == null) {
                patternMatcher = pattern.matcher(line);
            } else {
                patternMatcher.reset(line);
            }
            if(patternMatcher.find()) {
                ret = line;
                patternFound = true;
                break;
            }
            // Ends the scan once a line's match reaches the buffer limit, meaning the final line
            // break has been consumed.
            if(lineEndMatcher.end() == charBuffer.limit()) {
                break;
            }
        }

        if(patternFound) {
            return ret;
        } else {
            return null;
        }
    }
    /**
     * write string to file
     */
    private static boolean writeFile(String filename, String body, boolean append) {
        // Encodes body with the platform default charset and returns true only when the open,
        // write and flush all succeed. With append false, any existing content is replaced.
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(filename, append);
            fos.write(body.getBytes());

            fos.flush();
        } catch (final FileNotFoundException e) {
            Logger.d();
            return false;
        } catch (final IOException e) {
            Logger.d();
            return false;
        } finally {
            try {
                fos.close();
            } catch (Exception e) {
                Logger.d();
                return false;
            }
        }

        return true;
    }

}
