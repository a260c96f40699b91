package net.norrera.io;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;

/**
 * A File that names its children and opens its own stream.
 */
public class DroidFile extends File{

	public DroidFile(String path){
		super(path);
	}

	/**
	 * The name is appended to this path as it is, so it starts with "/".
	 */
	public DroidFile getChildFile(String name){
		return new DroidFile(this.getPath()+name);
	}

	public DataInputStream getInputStream(){
		try{
			return new DataInputStream(new FileInputStream(this));
		}catch(Exception e){
			throw new IllegalStateException(e.toString());
		}
	}
}
