package net.norrera.io;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class StreamWriter{

	/**
	 * Copies the stream to its end into the file, after what the file holds when append is true,
	 * then closes both, on failure too.
	 */
	public void writeStream(InputStream in,File file,boolean append){
		FileOutputStream out=null;
		try{
			out=new FileOutputStream(file,append);
			byte[] buffer=new byte[8192];
			int count=in.read(buffer);
			while(count!=-1){
				out.write(buffer,0,count);
				count=in.read(buffer);
			}
		}catch(IOException e){
			throw new IllegalStateException(e.toString());
		}finally{
			try{
				if(out!=null)out.close();
				in.close();
			}catch(IOException e){}
		}
	}
}
