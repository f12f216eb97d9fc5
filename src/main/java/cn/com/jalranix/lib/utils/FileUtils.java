/*
 * Builds storage paths under the app's private files directory, generates randomized file names,
 * and performs basic file operations. Every directory getter appends a fixed relative folder to a
 * base path that getAppBasePath caches in a static field on first use, so the Context matters only
 * on that first call. Writers call makeDirs first so parent folders exist, and the stream writers
 * wrap IO failures in RuntimeException, which copyFile catches to return false. Both name
 * generators combine three random capitals, a shared millisecond timestamp formatter and a
 * four-digit random number.
 */
package cn.com.jalranix.lib.utils;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.text.SimpleDateFormat;
import java.util.Random;

/**
 * 文件存取工具类
 */
public class FileUtils {
    /**
     * Each relative folder below starts and ends with a slash, so appending it to the base path
     * yields a directory prefix that a file name can follow directly.
     */
    public static final String PIC_JOIN_PATH = "/assets/note/images/";   //图片保存相对路径
    public static final String PIC_FETCH_PATH = "/assets/note/images/success/";
    public static final String PIC_NETWORK_PATH = "/assets/note/images/network/";
    private static final String PIC_BASE64_JOIN_PATH = "/assets/note/images/base64/";
    public static final String PIC_THUMB_BASE64_PATH = "/assets/note/images/thumb/base64/";
    public static final String PIC_THUMB_PATH = "/assets/note/images/thumb/";
    public static final String PIC_NON_PATH = "/assets/note/images/violation/";   //违规图片存放位置
    private static final String JS_JOIN_PATH = "/assets/static/js/";
    private static final String MARK_TEMP_PATH = "/assets/note/data/temp/";
    private static final String MARK_PATH = "/assets/note/data/";
    private static final String DOC_PATH = "/assets/doc/";
    private static final String DOC_DOWN_PATH = "/assets/doc/down/";
    /**
     * Empty until getAppBasePath first runs, then reused by every later call whatever Context is
     * passed.
     */
    private static String appBasePath = "";

    /**
     * 根据原名获取一个新名字
     *
     * @param name 原名字
     * @return 新名字
     */
    public static String getCreateFileName(String url, String name) {
        //获取文件的后缀名
        int index = name.lastIndexOf(".");
        // The suffix defaults to .JPG when the name has no dot; otherwise it is everything from
        // the last dot on, dot included.
        String suffix = ".JPG";
        if(index != -1){
            suffix = name.substring(index);
        }
        long currTime = System.currentTimeMillis();
        // Math.random() times 9000 truncates to 0..8999, so adding 1000 gives a four-digit number
        // from 1000 to 9999.
        int rannum = (int) (Math.random() * (9999 - 1000 + 1)) + 1000;// 获取4位随机数
        if (!TextUtils.isEmpty(suffix)) {
            suffix = suffix.toUpperCase();
        }
        // An uppercased suffix longer than five characters, dot included, falls back to .JPG:
        // 'clip.jpeg' keeps .JPEG, while 'a.backup' gets .JPG.
        if (suffix.length() > 5) {
            suffix = ".JPG";
        }
        String randomStr = getRandomUpperStr(3);
        // The result is url, three capitals, '_', the 17-digit yyyyMMddHHmmssSSS timestamp, four
        // digits and the suffix, so url '/x/' with 'a.png' gives '/x/', something like 'KQD_', 21
        // digits, then '.PNG'; url is a plain prefix and needs its own trailing separator, as the
        // getters below provide.
        String path = url + randomStr + "_" + SF.format(currTime) + rannum + suffix;
        return path;
    }

    /**
     * Builds a key like getCreateFileName but with no suffix, ending instead with currTime modulo
     * 10000; the timestamp part still comes from the current clock, not from currTime.
     */
    public static String getKey(String url, long currTime) {
        // The remainder is appended without zero padding, so currTime 1230005 adds '5' while
        // 1234567 adds '4567', and the key length varies.
        long time = currTime % 10000;
        int rannum = (int) (Math.random() * (9999 - 1000 + 1)) + 1000;// 获取4位随机数
        String randomStr = getRandomUpperStr(3);
        String path = url + randomStr + "_" + SF.format(System.currentTimeMillis()) + rannum + time;
        return path;
    }

    /**
     * Shared by both name builders; the pattern gives 17 digits down to milliseconds.
     */
    private static final SimpleDateFormat SF = new SimpleDateFormat("yyyyMMddHHmmssSSS");

    /**
     * 生成指定个数的随机大写字母字符串
     *
     * @param num 需要返回的字符个数
     * @return 随机字符串
     */
    public static String getRandomUpperStr(int num) {
        String base = "ABCDEFGHIJKLMNOPQRSTUVWXYZ";
        Random random = new Random();
        StringBuffer sb = new StringBuffer();
        // Each of the num characters is drawn independently from the 26 capitals, so repeats can
        // occur; num of zero or less returns an empty string.
        for (int i = 0; i < num; i++) {
            int number = random.nextInt(base.length());
            sb.append(base.charAt(number));
        }
        return sb.toString();
    }

    /**
     * 获取私有文件目录
     *
     * @return String
     */
    public static String getAppBasePath(Context mContext) {
        // Only a call made while the cache is empty queries the Context; later calls return the
        // cached path even for a different Context.
        if (TextUtils.isEmpty(appBasePath)) {
            appBasePath = mContext.getFilesDir().getPath();
        }
        return appBasePath;
    }

    /**
     * 获取Js文件目录
     *
     * @return String
     */
    public static String getJsBasePath(Context mContext) {
        // Each getter below joins the cached base path with one relative folder and creates
        // nothing; creating the folder is left to makeFolders or the writers' makeDirs call.
        return getAppBasePath(mContext) + JS_JOIN_PATH;
    }

    /**
     * 获取PIC文件目录
     *
     * @return String
     */
    public static String getPicBasePath(Context mContext) {
        return getAppBasePath(mContext) + PIC_JOIN_PATH;
    }

    /**
     * 获取non-PIC文件目录
     *
     * @return String
     */
    public static String getNonPicBasePath(Context mContext) {
        return getAppBasePath(mContext) + PIC_NON_PATH;
    }

    /**
     * 获取fetch-PIC文件目录
     *
     * @return String
     */
    public static String getFetchPicBasePath(Context mContext) {
        return getAppBasePath(mContext) + PIC_FETCH_PATH;
    }

    /**
     * 获取network-PIC文件目录
     *
     * @return String
     */
    public static String getNetworkPicBasePath(Context mContext) {
        return getAppBasePath(mContext) + PIC_NETWORK_PATH;
    }

    /**
     * 获取mark-temp文件目录
     *
     * @return String
     */
    public static String getMarkTempBasePath(Context mContext) {
        return getAppBasePath(mContext) + MARK_TEMP_PATH;
    }

    /**
     * 获取data-base文件目录
     *
     * @return String
     */
    public static String getMarkBasePath(Context mContext) {
        return getAppBasePath(mContext) + MARK_PATH;
    }

    /**
     * 获取doc文件目录
     *
     * @return String
     */
    public static String getDocBasePath(Context mContext) {
        return getAppBasePath(mContext) + DOC_PATH;
    }

    /**
     * 获取doc-down文件目录
     *
     * @return String
     */
    public static String getDocDownBasePath(Context mContext) {
        return getAppBasePath(mContext) + DOC_DOWN_PATH;
    }

    /**
     * 获取pic64-base文件目录
     *
     * @return String
     */
    public static String getPicBase64BasePath(Context mContext) {
        // PIC_BASE64_JOIN_PATH is private, so this getter is how other classes reach that folder.
        return getAppBasePath(mContext) + PIC_BASE64_JOIN_PATH;
    }

    /**
     * 获取pic-thumb文件目录
     *
     * @return String
     */
    public static String getThumbBasePath(Context mContext) {
        return getAppBasePath(mContext) + PIC_THUMB_PATH;
    }

    /**
     * 获取thumb-base64文件目录
     *
     * @return String
     */
    public static String getThumbBase64BasePath(Context mContext) {
        return getAppBasePath(mContext) + PIC_THUMB_BASE64_PATH;
    }

    /**
     * 判断文件夹是否存在
     *
     * @param strFolder
     * @return
     */
    public static boolean isFolderExist(String strFolder) {
        // Null, empty or missing paths, and paths that are regular files, all return false; only
        // an existing directory returns true.
        if (TextUtils.isEmpty(strFolder))
            return false;
        File file = new File(strFolder);
        if (!file.exists()) {
            return false;
        } else if (file.isDirectory()) {
            return true;
        }
        return false;
    }

    /**
     * 遍历创建文件夹.
     *
     * @param strFolder 文件夹路径
     * @return boolean 是否成功
     */
    public static boolean makeFolders(String strFolder) {
        // The trailing separator makes makeDirs treat the whole argument as the folder: '/a/b'
        // becomes '/a/b/', whose folder part is '/a/b'; without it only '/a' would be created.
        return !TextUtils.isEmpty(strFolder) && makeDirs(strFolder + File.separator);
    }


    /**
     * 判断文件是否存在
     *
     * @param strFile
     * @return
     */
    public static boolean isFileExist(String strFile) {
        // Mirror of isFolderExist: true only for an existing regular file, false for directories
        // and for missing, null or empty paths.
        if (TextUtils.isEmpty(strFile))
            return false;
        File file = new File(strFile);
        if (!file.exists()) {
            return false;
        } else if (file.isFile()) {
            return true;
        }
        return false;
    }

    /**
     * 如果期望的目录不存在，则创建
     *
     * @param dirFile
     */
    private static boolean makeDirs(String dirFile) {
        // Takes a file path, not a folder path, and ensures its parent folder exists: for
        // '/a/b/c.txt' it creates '/a/b'.
        String folderName = getFolderName(dirFile); // 获取文件夹名
        // A path with no separator, or only a leading one, has no folder part, so nothing is
        // created and false is returned.
        if (TextUtils.isEmpty(folderName)) {
            return false;
        }

        File folder = new File(folderName);
        // An existing directory counts as success; otherwise mkdirs creates any missing ancestors
        // and returns false if creation fails, for instance when a regular file already holds that
        // path.
        if (folder.exists() && folder.isDirectory()) { // 判断是否存在
            return true;
        }

        return folder.mkdirs();
    }

    /**
     * 返回文件夹名
     *
     * @param filePath 文件路径名
     * @return String 文件夹名
     */
    private static String getFolderName(String filePath) {

        // Null or empty input is returned unchanged.
        if (TextUtils.isEmpty(filePath)) {
            return filePath;
        }

        // Keeps everything before the last separator: 'a/b/c.txt' gives 'a/b', while 'c.txt' and
        // '/c.txt' both give ''.
        int filePosi = filePath.lastIndexOf(File.separator);
        return (filePosi == -1) ? "" : filePath.substring(0, filePosi);
    }

    /**
     * 删除文件或目录
     *
     * @param filePath 文件路径名
     * @return boolean 是否成功
     */
    public static boolean deleteFile(String filePath) {
        // An empty path or a missing file counts as already deleted and returns true.
        if (TextUtils.isEmpty(filePath)) {
            return true;
        }

        File file = new File(filePath);
        if (!file.exists()) {
            return true;
        }
        if (file.isFile()) {
            return file.delete();
        } else if (file.isDirectory()) {
            File[] fileList = file.listFiles();
            // Children are deleted depth-first with their individual results ignored; the returned
            // value comes only from deleting the directory itself, which fails if any child
            // remained.
            for (File f : fileList) {

                if (f.isFile()) {
                    f.delete();
                } else if (f.isDirectory()) {
                    deleteFile(f.getAbsolutePath());
                }
            }
            return file.delete();
        } else {
            return false;
        }
    }

    /**
     * * 将文件 复制到指定位置  *
     *
     * @param srcFileUri
     * @param desFileUri
     */
    public static boolean copyFile(String srcFileUri, String desFileUri) {
        boolean bResult = false;
        try {
            // From API 26 on, Files.copy overwrites an existing target but does not create missing
            // parent folders; the older branch goes through writeFile, which creates them and
            // closes the input stream.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                Files.copy(new File(srcFileUri).toPath(), new File(desFileUri).toPath(), StandardCopyOption.REPLACE_EXISTING);
                bResult = true;
            } else {
                InputStream inputStream = new FileInputStream(srcFileUri);
                bResult = writeFile(desFileUri, inputStream);
            }
        } catch (IOException | RuntimeException e) {
            // RuntimeException is caught too because writeFile reports IO failures by wrapping
            // them, so a failure on either branch ends in false rather than propagating.
            e.printStackTrace();
        }

        return bResult;
    }

    /**
     * 用字符串生成内容写入文本文件  *
     *
     * @param strFilePath 文件路径
     * @param strContent  写入内容
     * @param append      如果文件已存在，是否追加内容
     * @return 写结果
     */
    public static boolean writeFile(String strFilePath, String strContent, boolean append) {
        FileWriter fwriter = null;
        try {
            // 如果文件存在，则追加内容；如果文件不存在，则创建文件
            makeDirs(strFilePath);
            // The result of makeDirs is ignored; if the folder is still missing, opening the
            // writer throws and is rethrown below. With append false an existing file is
            // truncated, and the default charset is used.
            fwriter = new FileWriter(strFilePath, append);
            fwriter.write(strContent);
            return true;
        } catch (IOException e) {
            // Failures surface as RuntimeException rather than false, so this method either
            // returns true or throws.
            throw new RuntimeException("IOException occurred. ", e);
        } finally {
            if (fwriter != null) {
                try {
                    fwriter.close();
                } catch (IOException e) {
                    throw new RuntimeException("IOException occurred. ", e);
                }
            }
        }
    }

    /**
     * 用字符串生成内容写入文本文件新建一个文件写入数据  *
     *
     * @param strFilePath 文件路径
     * @param inputstream 输入流
     * @return 写结果
     */
    public static boolean writeFile(String strFilePath, InputStream inputstream) {
        // Delegates with append false, so an existing file is overwritten.
        return writeFile(strFilePath, inputstream, false);
    }

    /**
     * 用字符串生成内容写入文本文件  *
     *
     * @param strFilePath 文件路径
     * @param inputstream 输入流
     * @param append      是否追加模式
     * @return 写结果
     */
    public static boolean writeFile(String strFilePath, InputStream inputstream, boolean append) {
        boolean result = false;
        result = writeFile(strFilePath != null ? new File(strFilePath) : null, inputstream, append);
        return result;
    }

    /**
     * 用字符流生成内容写入文件*
     *
     * @param file        文件
     * @param inputstream 输入流
     * @param append      是否追加模式
     * @return 结果
     */
    public static boolean writeFile(File file, InputStream inputstream, boolean append) {
        FileOutputStream fileOutputStream = null;
        try {
            // 如果文件存在且append是false，则覆盖文件；不存在，则创建新文件
            makeDirs(file.getAbsolutePath());
            fileOutputStream = new FileOutputStream(file, append);
            // Copies in 1024-byte chunks until read returns -1 at end of stream; a read of 0 bytes
            // just loops again.
            byte[] buf = new byte[1024];
            int actual = 0;
            while (true) {
                actual = inputstream.read(buf);
                if (actual != -1) {
                    fileOutputStream.write(buf, 0, actual);
                } else {
                    break;
                }
            }
            fileOutputStream.flush();
            return true;
        } catch (FileNotFoundException e) {
            // Open failures, such as the target being a directory, surface as RuntimeException
            // instead of a false result.
            throw new RuntimeException("FileNotFoundException occurred. ", e);
        } catch (IOException e) {
            throw new RuntimeException("IOException occurred. ", e);
        } finally {
            // The caller's input stream is closed here as well, but only if the output file was
            // opened; a close failure is rethrown as RuntimeException.
            if (fileOutputStream != null) {
                try {
                    fileOutputStream.close();
                    inputstream.close();
                } catch (IOException e) {
                    throw new RuntimeException("IOException occurred. ", e);
                }
            }
        }
    }

    /**
     * 读取文件内容
     *
     * @param strFilePath String 文件路径
     * @return StringBuilder 返回文件内容
     */
    public static StringBuilder readFile(String strFilePath, String encoding) {
        StringBuilder content = new StringBuilder("");

        // 非文件时直接返回空内容
        File file = new File(strFilePath);
        // Missing paths and directories yield an empty builder rather than an exception.
        if (!file.isFile()) {
            return content;
        }

        BufferedReader reader = null;
        try {

            // An unknown encoding name throws UnsupportedEncodingException, an IOException, so it
            // is rethrown below as RuntimeException.
            InputStreamReader is = new InputStreamReader(new FileInputStream(file), encoding);
            reader = new BufferedReader(is);
            String line = null;
            while ((line = reader.readLine()) != null) {
                // Lines are joined with CRLF and no trailing separator; a separator is added only
                // once content is non-empty, so leading blank lines vanish: lines '', 'ab', '',
                // 'c' give 'ab', CRLF, CRLF, 'c'.
                if (!content.toString().equals("")) {
                    content.append("\r\n");
                }
                content.append(line);
            }
        } catch (IOException e) {
            throw new RuntimeException("IOException occurred. ", e);
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    throw new RuntimeException("IOException occurred. ", e);
                }
            }
        }
        return content;

    }
}
