/*
 * Reads processor details from /proc/cpuinfo, thermal zone 0 and the sysfs files under
 * /sys/devices/system/cpu, each read in full through a DroidFile stream and StreamReader. Core
 * numbers come from counting the cpuN entries in the cpu directory. Frequency and governor lookups
 * go only to cores that own their cpufreq directory and return one array per such core, in core
 * order. The TYPE_ constants name cpufreq files to pass as the type argument, and the LEVEL_
 * constants are divisors for frequency values.
 */
package net.norrera.devices;

import java.io.DataInputStream;
import java.util.ArrayList;

import net.norrera.io.DroidFile;
import net.norrera.io.StreamReader;

public class CPU{

	public final static int LEVEL_KHZ=1;
	/**
	 * Divisor applied in getFreqsByType: 1 keeps the raw value, while 1000 turns 1512000 into
	 * 1512, with integer division truncating any remainder.
	 */
	public final static int LEVEL_MHZ=1000;
	
	public final static String TYPE_MAX_FREQ="cpuinfo_max_freq";
	public final static String TYPE_MIN_FREQ="cpuinfo_min_freq";
	public final static String TYPE_CURRENT_MIN_FREQ="scaling_min_freq";
	public final static String TYPE_CURRENT_MAX_FREQ="scaling_max_freq";
	public final static String TYPE_AVAILABLE_FREQS="scaling_available_frequencies";
	public final static String TYPE_CURRENT_FREQ="scaling_cur_freq";
	public final static String TYPE_CURRENT_GOVERNOR="scaling_governor";
	public final static String TYPE_AVAILABLE_GOVERNORS="scaling_available_governors";

	private CPU(){}

	public static String getName(){
		DroidFile cpuinfo=new DroidFile("/proc/cpuinfo");
		DataInputStream in=cpuinfo.getInputStream();
		String hardware="Hardware";
		StreamReader reader=new StreamReader();
		String cpuInfo=new String(reader.readStream(in));
		String[] lines=cpuInfo.split("\n");
		for(int i=0;i<lines.length;i++){
			if(lines[i].indexOf(hardware)!=-1){
				String line=lines[i];
				// Skips the colon and the character after it, e.g. "Hardware : Qcom" gives "Qcom".
				return line.substring(line.indexOf(":")+2,line.length());
			}
		}
		// Without a Hardware line, the value of the first line is returned instead.
		return lines[0].substring(lines[0].indexOf(":")+2,lines[0].length());
	}

	public static int getCoreCounts(){
		DroidFile cpuDirectory=new DroidFile("/sys/devices/system/cpu/");
		String[] items=cpuDirectory.list();
		int coreCounts=0;
		for(int i=0;i<items.length;i++){
			// An entry counts when its name is "cpu" followed by a number, whatever its place in the
			// listing.
			if(items[i].matches("cpu[0-9]+")){
				coreCounts++;
			}
		}
		return coreCounts;
	}
	
	public static int[][] getFreqsByType(String freqType){
		return getFreqsByType(LEVEL_KHZ,freqType);
	}
	
	public static int[][] getFreqsByType(int level,String freqType){
		int[] rootcores=getRootCores();
		int[][] result=new int[rootcores.length][];
		for(int i=0;i<rootcores.length;i++){
			// Rows follow getRootCores, not core numbers: with root cores {0,4}, result[1] holds
			// cpu4's values.
			DataInputStream in=new DroidFile("/sys/devices/system/cpu/cpu"+rootcores[i]+"/cpufreq/"+freqType).getInputStream();
			// List files such as scaling_available_frequencies give several values split on single
			// spaces, and single-value files give a one-element array.
			String[] freqsString=new String(new StreamReader().readStream(in)).trim().split(" ");
			int[] freqs=new int[freqsString.length];
			for(int j=0;j<freqsString.length;j++){
				freqs[j]=Integer.parseInt(freqsString[j])/level;
			}
			result[i]=freqs;
		}
		return result;
	}
	
	public static int getTemp(){
		DroidFile temperature=new DroidFile("/sys/class/thermal/thermal_zone0/temp");
		DataInputStream in=temperature.getInputStream();
		StreamReader reader=new StreamReader();
		String temp=new String(reader.readStream(in)).trim();
		// Integer division by 1000 truncates, e.g. 45600 becomes 45.
		return Integer.parseInt(temp)/1000;
	}
	
	// Cores whose cpufreq directory is their own and not a link to another core's
	public static int[] getRootCores(){
		int[] result=null;
		int coreCounts=getCoreCounts();
		ArrayList<Integer> coreList=new ArrayList<Integer>();
		// Checks cpu0 to cpu(count-1), relying on cores being numbered from 0 without gaps.
		for(int i=0;i<coreCounts;i++){
			DroidFile freqDir=new DroidFile("/sys/devices/system/cpu/cpu"+i+"/cpufreq");
			if(freqDir.exists()){
				try{
					// When cpufreq resolves to another location, the canonical path differs from
					// the absolute one and the core is left out.
					if(freqDir.getCanonicalPath().equals(freqDir.getAbsolutePath())){
						coreList.add(i);
					}
				}catch(Exception e){
					// An I/O error while resolving the path surfaces as NullPointerException.
					throw new NullPointerException("Can't read cpufreq!");
				}
			}
		}
		result=new int[coreList.size()];
		for(int i=0;i<coreList.size();i++){
			result[i]=coreList.get(i).intValue();
		}
		return result;
	}
	
	public static String[][] getGovernorsByType(String type){
		int[] rootcores=getRootCores();
		String[][] result=new String[rootcores.length][];
		for(int i=0;i<rootcores.length;i++){
			DroidFile file=new DroidFile("/sys/devices/system/cpu/cpu"+rootcores[i]+"/cpufreq/"+type);
			// A missing file leaves result[i] null, so callers must check each row.
			if(file.exists()){
				DataInputStream in=file.getInputStream();
				StreamReader reader=new StreamReader();
				String[] governors=new String(reader.readStream(in)).trim().split(" ");
				result[i]=governors;
			}
		}
		return result;
	}
	
	public static int[] getOnlineCores(){
		int cores=getCoreCounts();
		int[] result=null;
		ArrayList<Integer> cpustatus=new ArrayList<Integer>();
		for(int i=0;i<cores;i++){
			DataInputStream in=new DroidFile("/sys/devices/system/cpu/cpu"+i+"/online").getInputStream();
			int isOnline=Integer.parseInt(new String(new StreamReader().readStream(in)).trim());
			// Any value other than 1 counts as offline.
			if(isOnline==1){
				cpustatus.add(i);
			}
		}
		result=new int[cpustatus.size()];
		for(int i=0;i<cpustatus.size();i++){
			result[i]=cpustatus.get(i);
		}
		return result;
	}
	
	public static String getDriver(){
		// Reads only cpu0's driver.
		return new String(new StreamReader().readStream(new DroidFile("/sys/devices/system/cpu/cpu0/cpufreq/scaling_driver").getInputStream())).trim();
	}
}
