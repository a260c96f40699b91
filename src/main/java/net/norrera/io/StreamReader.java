package net.norrera.io;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class StreamReader{

	/**
	 * Reads every byte up to the end of the stream, then closes it.
	 */
	public byte[] readStream(InputStream in){
		ByteArrayOutputStream out=new ByteArrayOutputStream();
		byte[] buffer=new byte[8192];
		try{
			int count=in.read(buffer);
			while(count!=-1){
				out.write(buffer,0,count);
				count=in.read(buffer);
			}
			in.close();
		}catch(IOException e){
			throw new IllegalStateException(e.toString());
		}
		return out.toByteArray();
	}
}
