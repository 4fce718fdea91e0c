/*
 * File helpers for renaming in place, compressing a bitmap into the app's private files directory,
 * deleting recursively with media-scanner broadcasts, downloading a spreadsheet over HTTP into a
 * configured directory, and reading or writing text. getParentDirectory and ensureParentDirectory
 * are shared by the stream and text writers, which create missing parent directories before
 * opening a file. Failures are reported in mixed ways: some methods return null, "" or false, some
 * only print the stack trace, and the stream and text writers wrap I/O errors in RuntimeException.
 */
package com.caldanex.scanner.util;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.text.TextUtils;

import com.caldanex.scanner.app.App;
import com.caldanex.scanner.config.Constant;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class FileUtil {


    //去空格,后缀名和重复的名字；自行处理
    public static String renameFile(String oldPath, String newPath) {

        // Returns null when the old path does not exist, the trimmed new name is empty or the
        // rename fails.
        File file = new File(oldPath);
        if (!file.exists()) {
            return null;
        }

        // Trimmed first, so a name of only spaces counts as empty and returns null.
        newPath = newPath.trim();

        if ("".equals(newPath) || newPath == null) {
            return null;
        }

        // A directory gets just the new name, while a file keeps its old extension; for example
        // "/a/b/photo.jpg" renamed to "scan" becomes "/a/b/scan.jpg". Both branches cut at the
        // last "/", so the old path must contain one, and a file path must also contain a "." or
        // substring throws.
        if (file.isDirectory()) {
            String dir = oldPath.substring(0, oldPath.lastIndexOf("/"));
            newPath = dir + "/" + newPath;
        } else {
            String dir = oldPath.substring(0, oldPath.lastIndexOf("/"));
            newPath = dir + "/" + newPath
                    + oldPath.substring(oldPath.lastIndexOf("."));
        }

        File newFile = new File(newPath);
        try {
            // renameTo reports failure by returning false, which falls through to the null result.
            if (file.renameTo(newFile)) {
                return newPath;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }


    public static File saveBitmapToCache(Bitmap bitmap) {
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        int options = 100;

        // 把压缩后的数据存放到baos中
        bitmap.compress(Bitmap.CompressFormat.JPEG, options, os);
        // Lowers JPEG quality by 10 per pass until the size in whole KB is at most 500 or quality
        // reaches 0. For example, if quality 100 gives 800 KB, 90 gives 600 KB and 80 gives 450
        // KB, the loop stops at 80. The compress before the loop gives the first size test its
        // data.
        while (os.toByteArray().length / 1024 > 500 && options > 0) {
            // 重置baos即清空baos
            os.reset();
            // 这里压缩options%，把压缩后的数据存放到baos中
            bitmap.compress(Bitmap.CompressFormat.JPEG, options -= 10, os);

            int baosLength = os.toByteArray().length;

        }

        String filename = "Cropper" + System.currentTimeMillis();

        // Saved in the app's private files directory. The File is returned even when the write
        // fails, because the IOException is only printed.
        File imageFile = new File(App.context.getFilesDir(), filename + ".png");

        try (FileOutputStream fileOutputStream = new FileOutputStream(imageFile)) {
            fileOutputStream.write(os.toByteArray());
            fileOutputStream.flush();
        } catch (IOException e) {
            e.printStackTrace();
        }
        // The bitmap is recycled after writing, so callers must not use it after this call.
        recycleBitmaps(bitmap);

        return imageFile;
    }

    /**
     * 删除指定目录下的所有文件（含子目录中的文件）
     *
     * @param path 要删除的目录
     * @return boolean
     */
    public static boolean deleteDirectory(String path) {

        boolean flag = true;

        if (!path.endsWith(File.separator)) {
            path = path + File.separator;
        }

        File dirFile = new File(path);
        // Returns false for a missing path or a plain file, so this cannot delete a single file.
        if (!dirFile.exists() || !dirFile.isDirectory()) {
            return false;
        }

        File[] files = dirFile.listFiles();
        if (files == null) {
            return false;
        }
        // Stops at the first failed delete and returns false, leaving later entries in place. Only
        // files are removed, never the directories, so the empty folder tree remains even on
        // success.
        for (int i = 0; i < files.length; i++) {
            if (files[i].isFile()) {
                flag = deleteFile(files[i].getAbsolutePath());
                if (!flag) {
                    break;
                }
            }
            // 删除子目录
            else {
                flag = deleteDirectory(files[i].getAbsolutePath());
                if (!flag) {
                    break;
                }
            }
        }

        if (!flag) {
            return false;
        }

        return true;
    }

    /**
     * 删除文件
     *
     * @param path {String}
     * @return {Boolean}
     */
    public static boolean deleteFile(String path) {

        File file = new File(path);
        if (file.isFile() && file.exists()) {

            // Only an existing regular file gets here; directories and missing paths return false.
            // The scanner broadcast is sent before delete() runs.
            Intent intent = new Intent(
                    Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
            intent.setData(Uri.fromFile(file));
            App.context.sendBroadcast(intent);

            return file.delete();
        }

        return false;
    }

    /**
     * 下载excel文件，并返回文件路径
     */
    public static String downloadExcelFile(String url, String fileName) {

        // Returns "" when external storage is not mounted or the request or download fails.
        String excelPath = "";

        boolean isSDCardExist = Environment.getExternalStorageState()
                .equals(Environment.MEDIA_MOUNTED);

        if (isSDCardExist) {
            try {
                URL urlObject = new URL(url);
                HttpURLConnection urlConn = (HttpURLConnection) urlObject
                        .openConnection();

                urlConn.setConnectTimeout(5000);
                urlConn.setRequestMethod("GET");
                // "identity" asks the server not to compress the body, so the bytes are saved as
                // sent.
                urlConn.setRequestProperty("Accept-Encoding", "identity");

                // Any status other than 200 shows a toast and leaves the result as "".
                if (urlConn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    InputStream in = urlConn.getInputStream();

                    File filePath = new File(Constant.instance.getExcelDir());

                    if (!filePath.exists()) {
                        filePath.mkdirs();
                    }

                    // Built by plain concatenation, so getExcelDir must end with a separator for
                    // this path to match excelFile.
                    excelPath = Constant.instance.getExcelDir() + fileName + ".xls";

                    File excelFile = new File(Constant.instance.getExcelDir(),
                            fileName + ".xls");
                    try (FileOutputStream os = new FileOutputStream(excelFile);
                         BufferedInputStream bis = new BufferedInputStream(in)) {

                        int len = 0;
                        byte[] bytes = new byte[1024];

                        // Copies 1 KB at a time until read returns -1.
                        while ((len = bis.read(bytes)) != -1) {
                            os.write(bytes, 0, len);

                        }
                    }
                } else {
                    ToastUtil.INSTANCE.showToastText("文件下载失败");
                }

            } catch (Exception e) {
                e.printStackTrace();
                // a download cut off is a failure, not a path
                excelPath = "";
            }
        }

        return excelPath;
    }

    /**
     * 获取父目录路径
     */
    public static String getParentDirectory(String path) {
        // Null or empty input is returned unchanged. A path with no separator gives "", and so
        // does "/file"; for example "/data/x/a.txt" gives "/data/x".
        if (TextUtils.isEmpty(path)) {
            return path;
        }

        int lastSlash = path.lastIndexOf(File.separator);
        if (lastSlash == -1) {
            return "";
        }
        return path.substring(0, lastSlash);
    }

    /**
     * 确保父目录存在
     */
    public static boolean ensureParentDirectory(String path) {
        String parent = getParentDirectory(path);
        // A bare name or a root-level path has parent "", which counts as failure.
        if (TextUtils.isEmpty(parent)) {
            return false;
        }
        File parentFile = new File(parent);

        if (parentFile.exists() && parentFile.isDirectory()) {
            return true;
        }
        // mkdirs also returns false when a plain file already holds that name.
        return parentFile.mkdirs();
    }


    public static String readFileAsString(File f) {

        StringBuilder stringBuilder = new StringBuilder();

        try (BufferedReader in = new BufferedReader(new FileReader(f))) {
            String line;
            // Each line is prefixed with the separator, so lines "a","b" give "\na\nb". Returns ""
            // for an empty file; a read error is thrown, so no partial text passes as the whole.
            while ((line = in.readLine()) != null)
                stringBuilder.append(System.lineSeparator() + line);

        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        return stringBuilder.toString();
    }

    /**
     * 回收图片
     */
    public static void recycleBitmaps(Bitmap... bitmaps) {
        if (bitmaps == null) {
            return;
        }
        for (Bitmap bitmap : bitmaps) {
            // Nulls and bitmaps that are already recycled are skipped, so passing the same bitmap
            // twice is harmless.
            if (bitmap != null && !bitmap.isRecycled()) {
                bitmap.recycle();
            }
        }
    }


    /**
     * 复制文件流里面的内容到某个本地文件
     */
    public static boolean copyStreamToFile(File file, InputStream input,
                                           boolean isAppend) {
        OutputStream output = null;
        try {
            // copy file new
            ensureParentDirectory(file.getAbsolutePath());

            // With isAppend true, bytes are added to the end of an existing file; with false, the
            // file is truncated first.
            output = new FileOutputStream(file, isAppend);
            byte[] buffer = new byte[1024];
            int len = -1;

            while ((len = input.read(buffer)) != -1) {
                output.write(buffer, 0, len);
            }

            output.flush();
        } catch (FileNotFoundException e) {

            throw new RuntimeException("FileNotFoundException occurred. ", e);

        } catch (IOException e) {

            throw new RuntimeException("IOException occurred. ", e);

        } finally {
            // The input stream is closed here as well, so the caller hands it over. It is closed
            // only together with an output that was opened.
            if (null != output) {
                try {
                    output.close();
                    input.close();
                } catch (IOException e) {

                    throw new RuntimeException("IOException occurred. ", e);

                }
            }
        }
        // Every failure throws, so success is the only way to reach this return.
        return true;
    }


    public static boolean writeTextToFile(String path, String contents,
                                          boolean isAppend) {
        boolean result = false;

        // Null or empty contents return false without touching the file.
        if (TextUtils.isEmpty(contents))
            return false;

        FileWriter writer = null;

        try {

            ensureParentDirectory(path);
            writer = new FileWriter(path, isAppend);
            writer.write(contents);
            // Closing inside the try means result is set only after the text is flushed. The
            // second close in finally has no effect on an already closed writer.
            writer.close();
            result = true;

        } catch (IOException e) {
            throw new RuntimeException("IOException occurred. ", e);

        } finally {
            if (null != writer) {
                try {
                    writer.close();
                } catch (IOException e) {
                    throw new RuntimeException("IOException occurred. ", e);
                }
            }

        }

        return result;
    }

    public static void writeTextToDir(String contents,
                                      String txtName) {
        FileWriter writer = null;

        String path = "";

        try {
            // Plain concatenation, so getTxtDir must end with a separator.
            path = Constant.instance.getTxtDir() + txtName;

            File filePath = new File(Constant.instance.getTxtDir());

            if (!filePath.exists()) {
                filePath.mkdirs();
            }

            // Overwrites any file of that name. Errors are only printed, so the caller gets no
            // sign of failure.
            writer = new FileWriter(path);
            writer.write(contents);

        } catch (IOException e) {
            e.printStackTrace();
        } finally {

            try {
                if (writer != null) {
                    writer.flush();
                    writer.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
