/*
 * Reads and writes a length-prefixed format: writeInt emits a 4-byte big-endian int, readLength
 * reads one back, and readString reads a given number of bytes as text.
 */
package com.renralia.companion.appstore.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class StreamUtils {
	// 读取4字节大端整数；未读满4字节时重置流并返回-1
	public static long readLength(InputStream is) throws IOException {
		long length = -1;
		int readed = 0;
		byte[] buffer;
		try {
			buffer = new byte[4];
		} catch (OutOfMemoryError e) {
			return length;
		}

		if (is.markSupported()) {
			is.mark(4);// 参数表示流能被重置的缓冲区大小，超过这个界限则可能失败
		}

		readed = is.read(buffer, 0, 4);
		// A read of zero bytes or end of stream (-1) leaves the result at -1 without resetting.
		if (readed > 0) {
			if (readed < 4) {
				is.reset();
			} else {
				// Each shifted byte is masked so sign extension does not spill into the higher
				// bytes; for example bytes 00 00 01 2C give 256 + 44 = 300.
				long byte4 = (buffer[0] << 24) & 0xFF000000;
				long byte3 = (buffer[1] << 16) & 0x00FF0000;
				long byte2 = (buffer[2] << 8) & 0x0000FF00;
				long byte1 = buffer[3] & 255;
				length = byte4 | byte3 | byte2 | byte1;
			}
		}

		return length;
	}
	
	public static CharSequence readString(InputStream is,int strLength) throws IOException{
		String content = null;
    	ByteArrayOutputStream out = null;
    	int bytesRead = 0;
    	// The buffer holds at most 2048 bytes, and each read asks for no more than the bytes still
    	// owed, so at most strLength bytes are consumed. Reading stops early at end of stream, and
    	// a strLength of 0 gives "".
    	int bufferSize = Math.min(strLength, 2 * 1024);
    	byte[] buf;
    	try{
    		buf = new byte[bufferSize];
    	}catch(OutOfMemoryError e){
    		return content;
    	}
    	try{
    		out = new ByteArrayOutputStream(2048);
    		while(strLength > 0 && (bytesRead = is.read(buf, 0, Math.min(bufferSize, strLength))) != -1){
    			strLength -= bytesRead; 
    			out.write(buf, 0, bytesRead);
    		}
    	}catch(Exception e){
    		e.printStackTrace();
    		if (out != null){
    		    out.close();
    		}
    		return content;
    	}
    	// Decodes the collected bytes with the platform default charset; a read exception above
    	// returns null instead.
    	content =  out.toString();
    	out.close();
    	
    	return content;
	}
	
	/**
	 * Writes the high byte first, matching readLength, and flushes so the length is sent at once.
	 */
	public static void writeInt(OutputStream os,int len) throws IOException{
		byte[] bytes = new byte[4];
		bytes[0] = (byte) ((len >> 24) & 0xFF);
		bytes[1] = (byte) ((len >> 16) & 0xFF);
		bytes[2] = (byte) ((len >> 8) & 0xFF);
		bytes[3] = (byte) (len & 0xFF);
		os.write(bytes);
		os.flush();
	}

}
