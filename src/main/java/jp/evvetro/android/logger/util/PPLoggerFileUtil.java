/*
 * Helpers for log files: finding a directory under external storage, reading a file's non-empty
 * lines, and appending one line to a file, creating its directory first. Full paths are built by
 * joining filePath and fileName as strings. filePath must therefore end with a separator for the
 * file to land inside that directory. The read and append methods are static synchronized, so they
 * share the class lock and never run at the same time within one process.
 */
package jp.evvetro.android.logger.util;

import android.annotation.SuppressLint;
import android.os.Environment;
import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

/**
 * File操作に関する共通メソッド群<br>
 */
public class PPLoggerFileUtil {

    /**
     * 4.1　外部ストレージパスを取得<br>
     *
     * @param dirName ディレクトリ名
     * @return 外部ストレージパスを返却
     * @category File操作
     */
    @SuppressLint("NewApi")
    public static String getExternalStorageFileDir(final String dirName) {
        String strPath = null;

        /*外部ストレージがエミュレートされているか判定*/
        if (Environment.isExternalStorageEmulated()) {

            /* 外部ストレージのパスを取得*/
            final File sdCard = Environment.getExternalStorageDirectory();
            // dirName is appended directly to the storage root, so it needs a leading separator,
            // for example "/logs".
            strPath = sdCard.getPath() + dirName;

            /*エミュレートされていない場合*/
        } else {
            // Non-emulated external storage gives null, which callers must handle.
            return null;
        }

        return strPath;
    }

    /**
     * 4.2　ファイルから情報を全て読み込む。<br>
     *
     * @param filePath ファイルPath
     * @param fileName ファイル名
     * @return ファイルの情報　（取得失敗した場合はnullが返却される）
     * @throws IOException ファイルが見つからなかった場合に投げられます
     * @category File操作
     */
    public synchronized static List<String> loadAllDataInFile(final String filePath,
                                                              final String fileName)
                                                              throws IOException {

        /*入力パラメータチェック*/
        if (TextUtils.isEmpty(fileName))
            return null;
        // Both the path and the name must be non-empty, or the result is null.
        if (TextUtils.isEmpty(filePath))
            return null;

        File targetFile = null;
        FileInputStream fis = null;
        InputStreamReader isr = null;
        BufferedReader br = null;
        // This list is returned even when every line was blank. An empty list therefore means the
        // file exists but has no content, while null means the file is missing.
        final List<String> readLineData = new ArrayList<>();
        String lineData = null;

        /*ファイルを読み込む*/
        targetFile = new File(filePath + fileName);

        /*ファイルが存在しないか、取得ファイルが未存在の場合はnullを返却*/
        if (!targetFile.exists() || !targetFile.isFile()) {

            // A missing path, or one that names a directory, gives null rather than an
            // IOException.
            return null;

            /*ファイルが存在する場合*/
        } else {

            /*ファイルからデータを読み込み*/
            fis = new FileInputStream(targetFile);
            // No charset is given, so bytes are decoded with the platform default charset.
            isr = new InputStreamReader(fis);
            br = new BufferedReader(isr);

            // readLine strips line terminators. Blank lines are skipped, so the list holds only
            // lines with text.
            while ((lineData = br.readLine()) != null) {
                if (!TextUtils.isEmpty(lineData))
                    readLineData.add(lineData);
            }

            // Closing the BufferedReader also closes the streams beneath it, so the later close
            // calls have no further effect.
            br.close();
            isr.close();
            fis.close();
        }

        return readLineData;
    }

    /**
     * 4.3　ファイルに情報を保存する。<br>
     *
     * @param filePath ファイルPath
     * @param fileName ファイル名
     * @param dataStr  保存情報（文字列の場合）
     * @return 保存成功の場合はtrue、保存失敗の場合はfalse　
     * @throws IOException ファイルが見つからなかった場合に投げられます
     * @category File操作
     */
    public synchronized static boolean saveStringToFile(final String filePath,
                                                        final String fileName,
                                                        final String dataStr) throws IOException {

        File pathFile = null;
        final String saveData;

        /*入力パラメータチェック*/
        /*保存情報かファイルPathが空の場合は終了*/
        if (TextUtils.isEmpty(dataStr) || TextUtils.isEmpty(filePath)) {
            // fileName is not checked here. An empty dataStr or filePath returns false before
            // anything touches the disk.
            return false;
        }

        /*ディレクトリが未作成の場合は作成*/
        pathFile = new File(filePath);
        // mkdirs creates any missing parent directories. If creation fails, false is returned and
        // nothing is written.
        if (!pathFile.exists() && !pathFile.mkdirs()) {
            return false;
        }

        /*末尾に改行を付加*/
        saveData = dataStr + '\n';
        
        /*ファイルに書き込み*/
        writeToFile(filePath + fileName, saveData, true);

        // true is only reached if the write did not throw. A write failure surfaces as an
        // IOException, not as false.
        return true;
    }

    /**
     * 4.4　ファイル作成<br>
     *
     * @param filePath ファイルパス
     * @param data     ファイルに書き込むデータ
     * @param append   truncateの場合false
     * @throws IOException ファイルが存在しない時
     * @category File操作
     */
    private static void writeToFile(final String filePath,
                                    final String data, final boolean append) throws IOException {

        FileOutputStream fos = null;

        // With append set to true, data is added to the end of the file. FileOutputStream creates
        // the file if it does not exist.
        fos = new FileOutputStream(filePath, append);
        try {
            // getBytes uses the platform default charset, matching how loadAllDataInFile decodes
            // the file.
            fos.write(data.getBytes());
            fos.flush();
        } finally {
            // The finally block closes the stream even when write or flush throws.
            fos.close();
        }
    }
}
