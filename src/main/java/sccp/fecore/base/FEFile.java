/*
 * Static helpers wrap java.io file operations on string paths, swallowing most exceptions and
 * reporting failure as a false, empty or null result. write relies on mkdir to create parent
 * folders first. Text is encoded with FEConf.Encoding, which read also uses when no encoding is
 * given.
 */
package sccp.fecore.base;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

public class FEFile {

    /**
     * Returns true only when the directory was removed. File.delete() only removes empty
     * directories.
     */
    static public boolean rmdir(String dirname) {
        boolean rs = false;

        try {
            File dir = new File(dirname);
            if (dir.isDirectory()) {
                rs = dir.delete();
            }
        } catch (Exception ignored) {
        }

        return rs;
    }

    static public String read(String filename) {
        return read(filename, null);
    }

    /**
     * The whole file is read into a buffer sized by File.length() and decoded with fileencoding.
     * Any failure, such as a missing file or an unknown charset, yields the empty string.
     */
    static public String read(String filename, String fileencoding) {
        String rs_content = "";
        try {
            File file = new File(filename);
            Long filelength = file.length();
            byte[] filecontent = new byte[filelength.intValue()];
            FileInputStream in = new FileInputStream(file);
            in.read(filecontent);
            in.close();

            if (fileencoding == null) {
                fileencoding = FEConf.Encoding;
            }
            rs_content = new String(filecontent, fileencoding);
        } catch (Exception ignored) {
        }

        return rs_content;
    }

    /**
     * Returns true whenever no exception is thrown, including when the folder already existed; the
     * result of mkdirs() is not checked.
     */
    static public boolean mkdir(String dirname) {
        boolean rs_success = false;

        try {
            File dir = new File(dirname);
            if (!dir.exists()) {
                dir.mkdirs();
            }
            rs_success = true;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return rs_success;
    }

    static public void write(String filename, String content) {
        FileOutputStream fOut = null;

        try {
            // A name with no "/" has no folder to make.
            String dirpath = filename.substring(0, Math.max(0, filename.lastIndexOf("/")));
            // For example, "logs/a/out.txt" creates "logs/a" before the file is opened.
            mkdir(dirpath);

            // An existing file is truncated, not appended to.
            fOut = new FileOutputStream(filename);
            fOut.write(content.getBytes(FEConf.Encoding));
            fOut.flush();
            fOut.close();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                fOut.flush();
                fOut.close();
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Returns true when the path named a regular file at the check, whatever delete() reports;
     * directories and missing paths give false.
     */
    static public boolean unlink(String filename) {
        boolean rs = false;

        try {
            File file = new File(filename);
            if (file.isFile()) {
                file.delete();
                rs = true;
            }
        } catch (Exception ignored) {
        }

        return rs;
    }

    /**
     * Returns the suffix from the last dot, leading dot included, and drops anything after the
     * last '?'. "page.html?a=1" gives ".html" and "photo.jpeg" gives ".jpeg". ".profile" (dot at
     * index 0) and "noext" give "bin", and so does "x.backup", whose suffix exceeds five
     * characters.
     */
    static public String getFileType(String filepath) {
        String filetype = "";

        // The dot search starts at the last '?', so dots inside query parameters are skipped.
        int _pos = filepath.lastIndexOf(".",
                filepath.lastIndexOf("?") < 0 ? filepath.length() : filepath.lastIndexOf("?"));
        if (_pos <= 0) {
            filetype = "bin";
        } else {
            filetype = filepath.substring(_pos);

            int nextpos = filepath.lastIndexOf("?");
            if (nextpos >= 0) {
                //可能带有查询参数, 如 requestportal.html?abe=123
                filetype = filepath.substring(_pos, nextpos);
            } else {
                if (filetype.length() <= 5) {
                    return filetype;
                }
            }

            if (filetype.length() > 5) {
                filetype = "bin";
            }
        }

        return filetype;
    }

    /**
     * Returns the text after the last '/': "a/b.txt" gives "b.txt" and "a/" gives "". A path with
     * no '/', or one that FEString.isFine rejects, gives null.
     */
    static public String basename(String filepath) {
        String basename = null;

        if (FEString.isFine(filepath)) {
            int lastindex = filepath.lastIndexOf("/");
            if (lastindex < 0 || lastindex >= filepath.length()) {
                return basename;
            }

            basename = filepath.substring(lastindex + 1);
        }
        return basename;
    }

    static public boolean exists(String filepath) {
        boolean isexists = false;

        try {
            File file = new File(filepath);
            isexists = file.exists();
        } catch (Exception ignored) {
        }

        return isexists;
    }

}
