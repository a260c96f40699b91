/*
 * Changes CPU frequency limits, governors and online state by running shell writes to sysfs files
 * as superuser through one Root, after the constructor confirms su works. Each change first makes
 * the file writable, then echoes the value into it, then sets it read-only.
 */
package net.norrera.devices;

import net.norrera.commands.Root;
import net.norrera.io.DroidFile;

public class CPUController{
	
	private Root root=new Root();
	
	public CPUController() throws IllegalStateException{
		if(!this.root.isRooted())throw new IllegalStateException("This devices is not rooted");
	}
	
	public void setFreqByType(int coreId,int freq,String type){
		DroidFile freqDir=new DroidFile("/sys/devices/system/cpu/cpu"+coreId+"/cpufreq/");
		if(freqDir.exists()){
			DroidFile freqFile=freqDir.getChildFile("/"+type);
			String path=quoteArgument(freqFile.getAbsolutePath());
			// The path is quoted so that a type containing spaces or shell characters stays one
			// word.
			this.root.exec("chmod 777 "+path);
			this.root.exec("echo "+freq+" >"+path);
			this.root.exec("chmod 444 "+path);
		}
	}
	
	public void setGovernor(int coreId,String governor){
		DroidFile freqDir=new DroidFile("/sys/devices/system/cpu/cpu"+coreId+"/cpufreq/");
		if(freqDir.exists()){
			DroidFile freqFile=freqDir.getChildFile("/scaling_governor");
			String path=quoteArgument(freqFile.getAbsolutePath());
			this.root.exec("chmod 777 "+path);
			this.root.exec("echo "+quoteArgument(governor)+" >"+path);
			this.root.exec("chmod 444 "+path);
		}
	}

	// Quotes a value as one shell word inside the double-quoted "su -c" command
	private static String quoteArgument(String value){
		// Single quotes stop the inner shell from expanding the value, and an embedded quote
		// becomes '\'' so that a'b becomes 'a'\''b'. The second pass escapes the characters the
		// outer double quotes would still expand, so the text reaches su intact.
		String quoted="'"+value.replace("'","'\\''")+"'";
		return quoted.replace("\\","\\\\").replace("$","\\$").replace("`","\\`").replace("\"","\\\"");
	}
	
	public void openCore(int start,int end){
		// Both bounds are inclusive, and cores without an online file are skipped.
		for(int i=start;i<=end;i++){
			DroidFile statusFile=new DroidFile("/sys/devices/system/cpu/cpu"+i+"/online");
			if(statusFile.exists()){
				// These paths are built only from an integer, so they are passed unquoted.
				this.root.exec("chmod 777 "+statusFile.getAbsolutePath());
				this.root.exec("echo 1 >"+statusFile.getAbsolutePath());
				this.root.exec("chmod 444 "+statusFile.getAbsolutePath());
			}
		}
	}
	
	public void closeCore(int start,int end){
		for(int i=start;i<=end;i++){
			DroidFile statusFile=new DroidFile("/sys/devices/system/cpu/cpu"+i+"/online");
			if(statusFile.exists()){
				this.root.exec("chmod 777 "+statusFile.getAbsolutePath());
				this.root.exec("echo 0 >"+statusFile.getAbsolutePath());
				this.root.exec("chmod 444 "+statusFile.getAbsolutePath());
			}
		}
	}
}
