/*
 * Builds the app's storage paths from a fixed /data/data root plus the package name in appID, not
 * from a Context, and most path getters create the folders they point into as a side effect. Media
 * files live under files/image_cache, grouped per id or per patient folder named id_first_last.
 * Each media file has a thumbnail beside it, named after the part of its name before the first dot
 * plus _thumb.jpg. Reports go to files/pdf_cache. Other helpers list, search and delete those
 * folders, save a video frame as a JPEG thumbnail, and copy files out to public album folders.
 */
package cn.ixvolia.photoimaging.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.media.MediaScannerConnection;
import android.os.Environment;
import android.text.TextUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class FileUtils {
    /**
     * Used as the folder name under /data/data, so every path here depends on it matching the
     * installed package name.
     */
    public static final String appID = "cn.ixvolia.photoimaging";

    /**
     * 获取Environment.getDataDirectory()
     * /data
     */
    private static String getDataPath() {
        return Environment.getDataDirectory().getAbsolutePath();
    }

    /**
     * 获取data/data
     * /data/data/cn.ixvolia.photoimaging
     */
    private static String getDataAppPath() {
        return getDataPath() + File.separator + "data" + File.separator + appID;
    }

    /**
     * 程序内存储
     * /data/data/cn.ixvolia.photoimaging/files
     */
    private static String getAppFilesPath() {
        return getDataAppPath() + File.separator + "files";
    }

    /**
     * 程序缓存
     * /data/data/cn.ixvolia.photoimaging/cache
     */
    private static String getAppCachePath() {
        return getDataAppPath() + File.separator + "cache";
    }

    public static String getFilesImagePath() {
        // Parent of the per-id folders from getFilesFilePath and the patient folders from
        // getPatientDir; it is created only as a side effect of mkdirs in those callers.
        return getAppFilesPath() + File.separator + "image_cache";
    }

    /**
     * 程序内存储
     * /data/data/cn.ixvolia.photoimaging/files/image_cache/id/file
     * /data/data/cn.ixvolia.photoimaging/files/image_cache/13579/tcm.mp4
     */
    public static String getFilesFilePath(String id, String fileName, Boolean getThumb) {
        try {
            // The id folder is created on every call, even when the caller only checks for
            // existence, so checkFilesExist and getImgPath leave an empty folder behind for an
            // unknown id.
            String folderPath = getFilesImagePath() + File.separator + id;
            String filePath = folderPath + File.separator + fileName;
            File folderFd = new File(folderPath);
            if (!folderFd.exists()) folderFd.mkdirs();
            if (getThumb) {
                // Only the text before the first dot is kept: tcm.mp4 gives tcm_thumb.jpg and
                // a.b.mp4 gives a_thumb.jpg, while a name with no dot is used whole; the thumbnail
                // always sits in the same id folder as the media file.
                String[] nameParts = fileName.split("\\.");
                return folderPath + File.separator + nameParts[0] + "_thumb.jpg";
            }
            return filePath;
        } catch (Exception e) {
            // Any exception ends in null rather than a throw, for example a null getThumb failing
            // to unbox, or a null fileName when a thumbnail is asked for.
            return null;
        }
    }

    /**
     * 判断文件是否存在
     */
    public static boolean checkFilesExist(String platformId, String fileName, Boolean getThumb) {
        String filePath;
        // getFilesFilePath returns null on failure and TextUtils.isEmpty treats null as empty, so
        // a failed path build reads as a missing file.
        if (TextUtils.isEmpty((filePath = getFilesFilePath(platformId, fileName, getThumb)))) return false;
        File fd = new File(filePath);
        return fd.exists();
    }

    /**
     * 程序缓存目录
     * /data/data/cn.ixvolia.photoimaging/cache/{id}/{fileName}
     */
    public static String getCacheFilePath(String id, String fileName, Boolean getThumb) {
        try {
            // Same rules as getFilesFilePath, but rooted in the app cache folder; the id folder is
            // created here too, and thumbnails are named the same way.
            String folderPath = getAppCachePath() + File.separator + id;
            String filePath = folderPath + File.separator + fileName;
            File folderFd = new File(folderPath);
            if (!folderFd.exists()) folderFd.mkdirs();
            if (getThumb) {
                String[] nameParts = fileName.split("\\.");
                return folderPath + File.separator + nameParts[0] + "_thumb.jpg";
            }
            return filePath;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * 判断文件是否存在
     */
    public static boolean checkCacheExist(String platformId, String fileName, Boolean getThumb) {
        String filePath;
        if (TextUtils.isEmpty((filePath = getCacheFilePath(platformId, fileName, getThumb)))) {
            return false;
        } else {
            File fd = new File(filePath);
            return fd.exists();
        }
    }

    public static String getPatientDir(String id, String firstName, String lastName) {
        // An id of 7 with John and Smith gives image_cache/7_John_Smith; searchSubDirs finds these
        // folders by splitting the name on underscores, so a part that itself contains an
        // underscore keeps the folder from being found.
        return getFilesImagePath() + File.separator + id + "_" + firstName + "_" + lastName;
    }

    public static boolean createPatientDir(String id, String firstName, String lastName) {
        String dir = getPatientDir(id, firstName, lastName);
        try {
            File patientDir = new File(dir);
            // A folder that already exists counts as success; otherwise the result of mkdirs is
            // returned, which is false when the folder could not be made.
            if (!patientDir.exists()) return patientDir.mkdirs();
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * 获取pdf缓存目录
     * /data/data/cn.ixvolia.photoimaging/files/pdf_cache
     */
    public static String getPDFCachePath() {
        String filePath = getAppFilesPath() + File.separator + "pdf_cache";
        if (!TextUtils.isEmpty(filePath)) {
            File fd = new File(filePath);
            // Null is returned when the folder neither exists nor can be created, and getPDFPath
            // and getPngPath pass that null on.
            if (!fd.exists() && !fd.mkdirs()) return null;
            return filePath;
        }
        return null;
    }

    /**
     * 获取患者或报告中的图片的精细图（不含视频缩略图）
     * /data/data/cn.ixvolia.photoimaging/files/image_cache/testId/123.png
     */
    public static String getImgPath(String id, String imgName) {
        // The file is not checked for existence; only its id folder is created.
        String path = FileUtils.getFilesFilePath(id, imgName, false);
        if (TextUtils.isEmpty(path)) return null;
        return path;
    }

    /**
     * 获取pdf保存路径
     * /data/data/cn.ixvolia.photoimaging/files/pdf_cache/pdf.pdf
     */
    public static String getPDFPath(String time) {
        String cachePath = getPDFCachePath();
        if (TextUtils.isEmpty(cachePath)) return null;
        // An empty or null time gives pdf.pdf, so such exports overwrite each other; PDFMaker
        // passes a timestamp to the second instead.
        return cachePath + File.separator + (TextUtils.isEmpty(time) ? "pdf" : time) + ".pdf";
    }

    /**
     * 获取png保存路径
     * /data/data/cn.ixvolia.photoimaging/files/pdf_cache/png.png
     */
    public static String getPngPath(String time) {
        String cachePath = getPDFCachePath();
        if (TextUtils.isEmpty(cachePath)) return null;
        // Named the same way as getPDFPath, with a .png extension.
        return cachePath + File.separator + (TextUtils.isEmpty(time) ? "png" : time) + ".png";
    }

    /**
     * 文件夹递归删除文件
     */
    public static void deleteFile(File file) {
        // Children are removed before their folder because File.delete only removes empty
        // directories; every delete result is ignored, so a failure leaves the rest in place with
        // no signal.
        if (!file.exists()) return;
        if (file.isFile()) {
            file.delete();
            return;
        }
        if (file.isDirectory()) {
            File[] files = file.listFiles();
            // listFiles returns null when the folder cannot be read, and the delete is still
            // tried.
            if (files == null || files.length == 0) {
                file.delete();
            } else {
                for (File f : files) {
                    deleteFile(f);
                }
                file.delete();
            }
        }
    }

    public static List<File> searchSubDirs(File mediaCachePath) {
        if (mediaCachePath.isDirectory()) {
            List<File> result = new ArrayList<>();
            for (File file : mediaCachePath.listFiles()) {
                // Keeps folders whose names split into exactly three parts, the id_first_last
                // shape made by getPatientDir; split drops trailing empty parts, so 7_John_ yields
                // two parts and is skipped.
                if (file.isDirectory() && !TextUtils.isEmpty(file.getName()) && 3 == file.getName().split("_").length) {
                    result.add(file);
                }
            }
            return result;
        }
        // Returns null, not an empty list, when the argument is not a directory, and
        // fuzzySearchDir passes that null on.
        return null;
    }

    public static List<File> searchSubFiles(File mediaCachePath) {
        if (mediaCachePath.isDirectory()) {
            List<File> result = new ArrayList<>();
            for (File file : mediaCachePath.listFiles()) {
                // Any name containing _thumb is excluded, so only the media files themselves are
                // listed.
                if (file.isFile() && !TextUtils.isEmpty(file.getName()) && !file.getName().contains("_thumb")) {
                    result.add(file);
                }
            }
            return result;
        }
        return null;
    }

    /**
     * 模糊搜索名称包含指定内容的子文件夹
     */
    public static List<File> fuzzySearchDir(File file, String condition) {
        List<File> dirs = searchSubDirs(file);
        if (dirs != null) {
            List<File> res = new ArrayList<>();
            for (File dir : dirs) {
                // Case-sensitive substring test on the whole folder name, so a condition of 7
                // matches both 7_John_Smith and 17_Ann_Lee.
                if (dir.getName().contains(condition)) res.add(dir);
            }
            return res;
        }
        return null;
    }

    /**
     * 获取这个视频的第一桢作为缩略图
     *
     * @param filePath 目标视频文件的路径
     * @return 生成的bitmap对象
     */
    public static Bitmap getVideoThumbnail(String filePath) {
        MediaMetadataRetriever media = new MediaMetadataRetriever();
        Bitmap mBitmap = null;
        try {
            media.setDataSource(filePath);
            // The no-argument getFrameAtTime lets the retriever choose the frame and may return
            // null; a source it cannot open throws a RuntimeException, caught below, so the result
            // is null in both cases.
            mBitmap = media.getFrameAtTime();
        } catch (RuntimeException ex) {
            ex.printStackTrace();
        } finally {
            try {
                // Frees the native retriever on every path, including after a failure.
                media.release();
            } catch (RuntimeException | IOException ex) {
                ex.printStackTrace();
            }
        }
        return mBitmap;
    }

    /**
     * 获取这个视频的第一桢作为缩略图并保存为jpg
     *
     * @param filePath 目标视频文件的路径
     * @return 缩略图文件的路径，失败时为null
     */
    public static String getVideoThumbnailPath(String filePath, String id) {
        MediaMetadataRetriever media = new MediaMetadataRetriever();
        Bitmap mBitmap;
        String filePathMp4 = null;
        FileOutputStream fos = null;
        try {
            media.setDataSource(filePath);
            // The frame is decoded before the existence check, so an existing thumbnail still
            // costs one decode.
            mBitmap = media.getFrameAtTime();
            filePathMp4 =
                    filePath.replace(".mp4", "_thumb.jpg");
            File file = new File(filePathMp4);
            if (file.exists()) {
                return filePathMp4; //end ,if cover file of video is exists!
            }
            file.createNewFile();
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            // Encoding at JPEG quality 50 happens in memory first, so the file stream is opened
            // only after encoding has succeeded.
            mBitmap.compress(Bitmap.CompressFormat.JPEG, 50, baos);
            byte[] buffer = baos.toByteArray();
            fos = new FileOutputStream(file);
            fos.write(buffer);
        } catch (RuntimeException | IOException ex) {
            ex.printStackTrace();
            // No frame, or a failed write: no empty or partial thumbnail is left to be found later.
            if (filePathMp4 != null) new File(filePathMp4).delete();
            return null;
        } finally {
            try {
                if (fos != null) {
                    fos.flush();
                    fos.close();
                }
                media.release();
            } catch (RuntimeException | IOException ex) {
                ex.printStackTrace();
            }
        }
        return filePathMp4;
    }

    /**
     * 保存文件到系统文件夹
     *
     * @param c        上下文
     * @param file     要复制的文件
     * @param isVideo  是否为视频
     */
    public static void saveFileToAlbum(Context c, File file, boolean isVideo) {
        // A null or missing source is ignored, and the caller gets no signal either way.
        if (file == null) return;
        if (!file.exists()) return;
        String imagingSystemDir;
        if (isVideo)
            imagingSystemDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES) + "/imagingSystem";
        else
            imagingSystemDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES) + "/imagingSystem";
        createDirIfNotExist(imagingSystemDir);
        File newFile = new File(imagingSystemDir + "/" + file.getName());
        copyFile(file, newFile);
        // Scanning registers the copy with the media store; the null arguments give no MIME type
        // hint and no completion callback.
        MediaScannerConnection.scanFile(c, new String[]{newFile.getPath()}, null, null);
    }

    /**
     * 创建文件夹
     */
    public static void createDirIfNotExist(String rootPath) {
        File file = new File(rootPath);
        if (!file.exists()) {
            try {
                // mkdirs returns false rather than throwing when it fails, and that result is
                // ignored here.
                file.mkdirs();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 复制文件
     */
    public static void copyFile(File src, File desc) {
        // Copying a file onto itself is skipped, because opening the output stream would truncate
        // the source before it is read.
        if (!src.getAbsolutePath().equals(desc.getAbsolutePath())) {
            // Both streams are closed whether the copy succeeds or fails.
            try (InputStream inputStream = new FileInputStream(src);
                 FileOutputStream outputStream = new FileOutputStream(desc)) {
                // Copies in 1 KB chunks until read returns -1. An existing target is truncated
                // first, and a failure mid-copy leaves it partial, with the error only printed.
                byte[] buffer = new byte[1024];
                int byteread = 0;
                while ((byteread = inputStream.read(buffer)) >= 0)
                    outputStream.write(buffer, 0, byteread);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
