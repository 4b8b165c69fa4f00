/*
 * Static helpers for path strings, moving and copying files, recursive deletion, external storage
 * space, and wildcard lookup of files. moveFile tries a rename first and falls back to copyFile
 * followed by deleteRecursively on the source. findFilesByWildcard turns a wildcard into an
 * anchored regular expression and passes it to listMatchingFiles.
 */
package com.renralia.companion.appstore.util;

import android.os.Environment;
import android.os.StatFs;
import android.text.TextUtils;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.regex.Pattern;

public class FileUtils { 
	
	/**
	 * Returns everything before the last dot in the whole path, so a path with no dot gives ""
	 * rather than itself. For example "a/b.apk" gives "a/b", and "dir.v2/file" gives "dir" because
	 * the dot in the directory counts.
	 */
	public static String removeExtension(String filePath) {
        if(TextUtils.isEmpty(filePath)){
        	return "";
        }
        
        String filename = "";
        final int dotPos = filePath.lastIndexOf(".");
        if(dotPos != -1){
        	filename = filePath.substring(0, dotPos);
        }
        
        return filename;
	}
	
	/**
	 * Returns the text after the last dot: "x.tar.gz" gives "gz", while "a." and "readme" both
	 * give "".
	 */
	public static String getExtension(String filePath) {
        if(TextUtils.isEmpty(filePath)){
        	return "";
        }
        
        String ex = "";
        final int dotPos = filePath.lastIndexOf(".");
        if(dotPos != -1){
        	ex = filePath.substring(dotPos + 1, filePath.length());
        	if(TextUtils.isEmpty(ex)){
        		ex = "";
        	}
        }
        
        return ex;
	}
	 	
	/**
	 * Cuts at the last separator: "/sdcard/a.apk" gives "/sdcard", "a.apk" gives "", and "/a" also
	 * gives "" because the separator is at index 0.
	 */
	public static String getParentDir(String path) { 
	        	final int splitIndex = path.lastIndexOf(File.separator); 
	        	if(splitIndex != -1){ 
	        		return path.substring(0, splitIndex); 
	        	}
	        	return ""; 
	}
	
	public static String getFileName(String filePath){
		if(TextUtils.isEmpty(filePath))
			return "";

		// without a usable separator the path is returned unchanged
		final int splitIndex = filePath.lastIndexOf(File.separator); 
		// For "/sdcard/a.b.apk" the name is "a.b.apk", and removeExtension then gives "a.b". A
		// separator at index 0, as in "/a.apk", or a trailing one, as in "dir/", returns the input
		// unchanged.
		if(splitIndex > 0 && splitIndex != filePath.length() - 1){ 
			final String name = filePath.substring(splitIndex+1, filePath.length());
			return name.indexOf('.') != -1 ? removeExtension(name) : name; 
		}
		return filePath; 
	}

        public static boolean moveFile(String source, String dest, boolean overwrite, boolean forceCopy){
        	final File suorceFile = new File(source);
        	if(!suorceFile.exists())
			return false;

        	final File destFile = new File(dest);
        	// An existing destination stops the move unless overwrite is set, in which case it is
        	// deleted first.
        	if(destFile.exists()){
			if(!overwrite)
				return false;

			destFile.delete();
		}

		boolean success = false;
		if(!forceCopy)
			success = suorceFile.renameTo(destFile);

		// A rename can fail, for example when source and destination are on different file
		// systems, and forceCopy skips it. In both cases the source is deleted only after the copy
		// succeeds, so a failed copy leaves the source in place.
		if(!success){
			success = copyFile(suorceFile, destFile);
			if(success){
				FileUtils.deleteRecursively(source);
			}
		}

		return success;
	}
	
	public static boolean fileExists(String filepath){
		return TextUtils.isEmpty(filepath) ? false : new File(filepath).exists();
	}
	
	/**
	 * Copies in 1024-byte chunks. A missing source returns false before anything is touched, and
	 * any exception during reading or writing is caught and also gives false.
	 */
	public static boolean copyFile(File srcFile, File destFile) {  
        boolean isSuccess = false;  
        int bsize = 1024;  
          
        if (!srcFile.exists()) {  
            return isSuccess;  
        }  
          
        // Removing an old destination first means a failed copy never leaves that old content
        // behind.
        if (destFile.exists()) {  
            destFile.delete();  
        }  
          
        byte[] bs;
        try {  
            bs = new byte[bsize];  
        } catch (OutOfMemoryError e) {
            Log.e("FileUtils", FileUtils.getStackTraceString(e));
            return isSuccess;
        }

        FileInputStream in = null;
        FileOutputStream out = null;
        
        try {
                                in = new FileInputStream(srcFile);
                                out = new FileOutputStream(destFile); 

                                int byteRead;
                                while (-1 != (byteRead = in.read(bs))) {
                                        out.write(bs, 0, byteRead);
                                }

                                isSuccess = true;
        } catch (Exception e) {
                                e.printStackTrace();
        } finally {
                                if (in != null) {
                                        try {
                                                in.close();
                                        } catch (IOException e) {
                                        }
                                }

                                if (out != null) {
                                        try {
                                                out.close();
                                        } catch (IOException e) {
                                        }
                                }
        }

        // A failed copy removes the partial destination.
        if (!isSuccess) {  
            destFile.delete();  
        }  
          
        return isSuccess;  
    } 
	
	/**
	 * An empty path or a path that does not exist counts as success, since nothing is left to
	 * delete. Directories are emptied depth-first before they are deleted themselves.
	 */
	public static boolean deleteRecursively(String filePath){ 
			if(!TextUtils.isEmpty(filePath)){ 
			final File file = new File(filePath); 
			if(file.exists()){ 
				if(file.isDirectory()){ 
					// Stops at the first child that cannot be deleted and returns false, leaving
					// the rest of the tree in place.
					for(String child: file.list()){ 
						if(!deleteRecursively(filePath + File.separator + child)) 
							return false; 
					} 

				} 

				return file.delete(); 
			} 
		}
		
		return true; 
	}
	
	/**
	 * Returns true at once for an existing directory. Otherwise it relies on mkdirs, which returns
	 * false when a regular file already occupies the path.
	 */
	public static boolean makeDirs(String dir){ 
		final File file = new File(dir); 
		if(file.exists()){ 
			if(file.isDirectory()) 
				return true; 
		} 
		
		return file.mkdirs(); 
	}
	
	/**
	 * Returns 0 when the storage state cannot be read or storage is not mounted, and -1 when
	 * StatFs cannot be created.
	 */
	public static long getSdcardUsableSpace(){
		String state;
		try {
                    state = Environment.getExternalStorageState();   
                } catch (Exception e) {
                    e.printStackTrace();
                    return 0;
                }

                if(Environment.MEDIA_MOUNTED.equals(state)){
                    File sdcardDir = Environment.getExternalStorageDirectory();
                    
                    StatFs sf;
                    try {
                        sf = new StatFs(sdcardDir.getPath());
                    } catch (Exception e) {
                        e.printStackTrace();
                        return -1;
                    }
                    
                    long blockSize = sf.getBlockSize();    
                    long availCount = sf.getAvailableBlocks();    
                    // A 5 MiB reserve (5,242,880 bytes) is subtracted, so the result can be
                    // negative: 1000 free blocks of 4096 bytes give 4,096,000 − 5,242,880 =
                    // −1,146,880.
                    return availCount*blockSize - (5*1024*1024);
                }
		
		return 0;
	}
	
	/**
	 * Unlike getSdcardUsableSpace, this does not check that storage is mounted and keeps no
	 * reserve; a RuntimeException from StatFs gives 0.
	 */
	public static long getSdcardFreeSpace() {
	        final String status = Environment.getExternalStorageDirectory().toString();
	        try {
				StatFs stat = new StatFs(status);
				// Casting to long before multiplying keeps the block count times block size from
				// overflowing int.
				long freeSpace = (long) stat.getAvailableBlocks() * stat.getBlockSize();
				return freeSpace;
	        } catch (RuntimeException e) {
				return 0;
	        }

	}
	
	/**
	 * Returns null for an empty directory or wildcard, for a regex or listing error, or when
	 * nothing matches; otherwise it returns the matching files as an array.
	 */
	public static File[] findFilesByWildcard(String dir, String wildcard) {
		if(TextUtils.isEmpty(dir) || TextUtils.isEmpty(wildcard))
			return null;
		
		File[] files = null;
		
		StringBuilder regexpBuilder = new StringBuilder();
        boolean inQuoteType = false;  
  
        // '?' becomes '.', '*' becomes '.*', and each run of other characters is wrapped in \Q…\E
        // so it matches literally. For example "*.apk" becomes "^.*\Q.apk\E$".
        regexpBuilder.append('^');
        for (int i = 0; i < wildcard.length(); i++) {
            final char c = wildcard.charAt(i);
            if (!inQuoteType) {
                if (c == '?') {
                	regexpBuilder.append('.');
                } else if (c == '*') {  
                	regexpBuilder.append(".*");
                } else {  
                	regexpBuilder.append("\\Q").append(c);
                	inQuoteType = true;
                }  
            } else {  
                if (c == '?' || c == '*') {  
                	regexpBuilder.append("\\E");
                    inQuoteType = false;  
                    if (c == '?') {  
                        regexpBuilder.append('.');
                    } else {  
                        regexpBuilder.append(".*");  
                    }  
                } else {  
                	regexpBuilder.append(c);
                }  
            }  
        }
        
        if (inQuoteType) {  
        	regexpBuilder.append("\\E");
        }
        regexpBuilder.append('$');
        
        Pattern pattern = null;
        ArrayList<File> list = null;;
        try {
        	pattern = Pattern.compile(regexpBuilder.toString());
            list = listMatchingFiles(new File(dir), pattern);
        } catch (Exception e) {
			return files;
		}
        
        if(list == null || list.size() == 0)
			return files;
        
        files = new File[list.size()];
        list.toArray(files);
		
		return files;
	}
	
	/**
	 * When baseDir is a file, only that file's own name is tested. When it is a directory, only
	 * its direct children are tested, without descending into subdirectories. Returns null for a
	 * path that is neither a file nor a directory, or for a file that does not match.
	 */
	private static ArrayList<File> listMatchingFiles(File baseDir, Pattern pattern) {
        if (baseDir == null) {  
            return null;  
        }  
  
        if (baseDir.isFile()) {
           if (pattern.matcher(baseDir.getName()).matches()) {
        	   ArrayList<File> files = new ArrayList<File>();
        	   files.add(baseDir);
        	   return files;
            }  
        } else if (baseDir.isDirectory()) {  
                        ArrayList<File> files = null;
            // An empty or unreadable directory gives null, while a directory with no matches gives
            // an empty list; the caller treats both the same way.
            File[] listFile = baseDir.listFiles();  
            if (listFile != null && listFile.length > 0) {  
                files = new ArrayList<File>();
                for (File file : listFile) {  
                    if (pattern.matcher(file.getName()).matches()) {  
              		   files.add(file);
                        } 
                    }
            }  
  
            return files;
        }  
  
        return null; 
	}
    
    /**
     * A null throwable gives "" instead of a trace.
     */
    public static String getStackTraceString(Throwable tr) {
        if (tr == null) {
            return "";
        }

        StringWriter sw = new StringWriter();
        tr.printStackTrace(new PrintWriter(sw));
        String stackTrace = sw.toString();
        return stackTrace;
    }
}
