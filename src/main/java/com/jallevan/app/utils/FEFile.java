/*
 * Static helpers that remove, read, create and write files by path string, plus a guess at a
 * file's extension from a path or URL. Reading and writing fall back to FEConf.Encoding for the
 * charset, and write calls mkdir first so the parent directory exists. Most failures are caught
 * and show only as a false or empty return.
 */
package com.jallevan.app.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

import sccp.fecore.base.FEConf;

public class FEFile {
	public static boolean rmdir(String filename){
		boolean retv = false;
		try {
			File f = new File(filename);
			if(f.isDirectory()){
				retv = f.delete();
			}
		} catch (Exception e) {}
		return retv;
	}
	
	public static String read(String filename,String charset){
		String retv = "";
		try {
			File f = new File(filename);
			
			long len = f.length();
			// The buffer is sized from the file length cast to int and is filled by a single read
			// call.
			byte[] buf = new byte[(int) len];
			
			FileInputStream fin = new FileInputStream(f);
			
			fin.read(buf);
			fin.close();
			
			String c = charset != null ? charset : FEConf.Encoding ;
			
			retv = new String(buf,c);
		} catch (Exception e) {
		}
		return retv;
	};
	
	public static boolean mkdir(String path){
		boolean retv = false;
		try {
			File d = new  File(path);
			if(!d.exists()){
				d.mkdirs();
			}
			// retv becomes true whenever no exception is raised, whether or not mkdirs created
			// anything.
			retv = true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return retv;
	}
	
	/**
	 * The parent passed to mkdir is everything before the last "/", so "data/x.txt" creates "data"
	 * first.
	 */
	public static void write(String fname,String data){
		FileOutputStream fop = null;
		try {
			//确保目录存在
			mkdir(fname.substring(0,Math.max(0,fname.lastIndexOf("/"))));
			
			fop = new FileOutputStream(fname);
			fop.write(data.getBytes(FEConf.Encoding));
			fop.flush();
			fop.close();
		} catch (Exception e) {
			e.printStackTrace();
		} finally{
			try {
				fop.flush();
				fop.close();
			} catch (Exception e2) {}
		}
	}
	
	public static boolean unlink(String path){
		boolean retv = false;
		try {
			File f = new File(path);
			if(f.isFile()){
				f.delete();
				// The result reports only that the path was a file; the outcome of delete is not
				// checked.
				retv = true;
			}
		} catch (Exception e) {}
		return retv;
	}
	
	/**
	 * Example: "a/b.png?x=1" finds the dot at 3, before the "?" at 7, and returns ".png". The
	 * result keeps its dot, and no dot, a dot at index 0 or an extension over five characters
	 * gives "bin".
	 */
	public static String getFileType(String path){
		int lastpoint = path.lastIndexOf(".",path.lastIndexOf("?") < 0 ? path.length() : path.lastIndexOf("?"));
		if(lastpoint <= 0) return "bin";
		String ext = path.substring(lastpoint);
		int nextpoint = path.lastIndexOf("?");
		if(nextpoint < 0) {
			if(ext.length() <= 5) return ext;
		} else {
			ext = path.substring(lastpoint,nextpoint);
		}
		return ext.length() > 5 ? "bin" : ext;
	}
}
