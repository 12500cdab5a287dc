/*
 * Static file helpers: unpacking a JAR into a folder, copying, moving, regex patching of a text
 * file in place, and finding a free local port. The methods share no state, and the streams they
 * open are closed by try-with-resources.
 */
package com.daldatix.io;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.util.Enumeration;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.IOUtils;

public class IoUtils {
	/**
	 * Extracts a JAR file inside a directory.
	 * It is up to the user to delete the given directory before calling this method, if intended.
	 */
	public static void extractJar(File jarFile, File destDir) throws IOException {
	    try (JarFile jar = new JarFile(jarFile)) {
	        Enumeration<JarEntry> enumEntries = jar.entries();
	    
	        while (enumEntries.hasMoreElements()) {
	            JarEntry file = enumEntries.nextElement();
	            File f = new File(destDir + File.separator + file.getName());
	            String destDirPath = destDir.getCanonicalPath();
	            String entryPath = f.getCanonicalPath();
	            // The entry must be destDir itself or lie under it; adding the separator stops a
	            // sibling such as /out2 from passing a prefix test against /out.
	            if (!entryPath.equals(destDirPath) && !entryPath.startsWith(destDirPath.endsWith(File.separator) ? destDirPath : destDirPath + File.separator)) {
	            	throw new IOException("JAR entry is outside of the target directory: " + file.getName());
	            }
	        
	            if (file.isDirectory()) { // if its a directory, create it
	                f.mkdirs();
	                continue;
	            }
	            // A jar need not list the folders of a file as entries of their own.
	            f.getParentFile().mkdirs();
	        
	            try (InputStream is = new BufferedInputStream(jar.getInputStream(file))) {
	            	try (OutputStream fos = new BufferedOutputStream(new FileOutputStream(f))) {
	            		IOUtils.copy(is, fos);
	            	}
	            }
	        }
	    }
	}
	
	public static void copyFile(File src, File dest) throws IOException {
		try (FileInputStream fis = new FileInputStream(src)) {
			try (FileOutputStream fos = new FileOutputStream(dest)) {
				byte[] buffer = new byte[8192];
				while (fis.available() > 0) {
					fos.write(buffer, 0, fis.read(buffer));
				}
				
				fos.flush();
			}
		}
	}
	
	public static void moveFile(File src, File dest) throws IOException {
		// An existing dest is deleted first because File.renameTo may fail when the target exists;
		// either failure becomes an IOException.
		if (dest.exists() && !dest.delete()) {
			throw new IOException("Failed to delete destination file.");
		}
		if (!src.renameTo(dest)) {
			throw new IOException("Failed to move file.");
		}
	}
	
	/**
	 * One regex substitution for patchFile: ReplaceOnce changes only the first match, ReplaceAll
	 * every match; the replacement text follows Matcher rules, so $ and backslash are special.
	 */
	public static class ReplacementInfo {
		public final Pattern contentToLookFor;
		public final String replacementText;
		public final ReplacementType type;
		
		public enum ReplacementType {
			ReplaceOnce,
			ReplaceAll
		}
		
		public ReplacementInfo(Pattern contentToLookFor, String replacementText, ReplacementType type) {
			this.contentToLookFor = contentToLookFor;
			this.replacementText = replacementText;
			this.type = type;
		}
	}
	
	/**
	 * Should only be used on text files.
	 */
	public static void patchFile(File fileToPatch, ReplacementInfo... replacementInfos) throws IOException {
		try (InputStream in = new FileInputStream(fileToPatch)) {
			byte[] fileByteContents = new byte[in.available()]; 
			in.read(fileByteContents);
			
			// ISO-8859-1 maps each byte to exactly one char and back, so bytes outside the matches
			// are written back unchanged.
			String fileContents = new String(fileByteContents, "ISO-8859-1");
			
			// Replacements run in argument order, each on the text left by the one before.
			for (ReplacementInfo info : replacementInfos) {
				Matcher matcher = info.contentToLookFor.matcher(fileContents);
				
				switch (info.type) {
				case ReplaceOnce:
					fileContents = matcher.replaceFirst(info.replacementText);
					break;
				case ReplaceAll:
					fileContents = matcher.replaceAll(info.replacementText);
					break;
				}
			}
			
			// The file is rewritten only after every replacement is done, truncating the old
			// content.
			try (OutputStream out = new FileOutputStream(fileToPatch)) {
				out.write(fileContents.getBytes("ISO-8859-1"));
				out.flush();
			}
		}
	}
	
	public static int getFreePort() throws Exception {
		// Port 0 makes the system pick a free port; the socket is closed on return, so only the
		// number is handed back.
		try (ServerSocket s = new ServerSocket(0)) {
		    return s.getLocalPort();
		}
	}
}
