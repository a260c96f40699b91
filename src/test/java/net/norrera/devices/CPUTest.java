/*
 * Checks each CPU reader against fixed values in a prepared sysfs tree: name, core count, the root
 * core of each cluster, online cores, frequencies, governors, temperature and driver.
 */
package net.norrera.devices;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Reads the device stand-in's tree (stubs/device/tree) at the device's own paths.
 */
public class CPUTest{

	/**
	 * Fails unless the run goes through stubs/device/run, so that no test touches this machine's
	 * real CPU files.
	 */
	@BeforeClass
	public static void checkStandIn() throws Exception{
		// trim drops the file's trailing newline before the comparison.
		assertEquals("run the tests through stubs/device/run","stand-in-cpufreq",
				new String(Files.readAllBytes(Paths.get("/sys/devices/system/cpu/cpu0/cpufreq/scaling_driver"))).trim());
	}

	@Test
	public void getNameReadsTheHardwareLine(){
		assertEquals("Stand-in SoC",CPU.getName());
	}

	@Test
	public void getCoreCountsCountsEveryCpuEntry(){
		assertEquals(4,CPU.getCoreCounts());
	}

	@Test
	public void getRootCoresSkipsLinkedCpufreq(){
		// Cores 1 and 3 share cpufreq with 0 and 2, so only 0 and 2 count as roots, one per
		// cluster.
		assertArrayEquals(new int[]{0,2},CPU.getRootCores());
	}

	@Test
	public void getOnlineCores(){
		assertArrayEquals(new int[]{0,1,2,3},CPU.getOnlineCores());
	}

	@Test
	public void getFreqsByTypeGivesARowPerClusterAtEachLevel(){
		// Row 0 belongs to core 0's cluster and row 1 to core 2's, each listing the kHz values as
		// the file holds them.
		assertArrayEquals(new int[][]{{300000,748800,1036800,1766400},{825600,1996800,2803200}},
				CPU.getFreqsByType(CPU.TYPE_AVAILABLE_FREQS));
		// At LEVEL_MHZ each maximum is divided by 1000 and truncated: 1766400 gives 1766 and
		// 2803200 gives 2803.
		assertArrayEquals(new int[][]{{1766},{2803}},CPU.getFreqsByType(CPU.LEVEL_MHZ,CPU.TYPE_MAX_FREQ));
	}

	@Test
	public void getGovernorsByTypeLeavesAMissingFileNull(){
		String[] governors={"performance","powersave","schedutil"};
		assertArrayEquals(new String[][]{governors,governors},CPU.getGovernorsByType(CPU.TYPE_AVAILABLE_GOVERNORS));
		// A file that does not exist yields a null row rather than an exception.
		assertNull(CPU.getGovernorsByType("no_such_file")[1]);
	}

	@Test
	public void getTempInDegrees(){
		assertEquals(45,CPU.getTemp());
	}

	@Test
	public void getDriver(){
		assertEquals("stand-in-cpufreq",CPU.getDriver());
	}
}
