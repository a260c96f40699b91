/*
 * Each test changes a setting through CPUController and reads it back through CPU's getters; the
 * class check reuses CPUTest's guard, so writes reach only the tree that guard expects.
 */
package net.norrera.devices;

import static org.junit.Assert.assertArrayEquals;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Writes the device stand-in's copy of the CPU files through Root, and reads them back through CPU.
 */
public class CPUControllerTest{
	private CPUController controller=new CPUController();

	@BeforeClass
	public static void checkStandIn() throws Exception{
		CPUTest.checkStandIn();
	}

	@Test
	public void setFreqByType(){
		controller.setFreqByType(2,1996800,CPU.TYPE_CURRENT_MIN_FREQ);
		// Core 2 is the second root core, so its minimum frequency appears in row 1 of
		// getFreqsByType.
		assertArrayEquals(new int[]{1996800},CPU.getFreqsByType(CPU.TYPE_CURRENT_MIN_FREQ)[1]);
	}

	@Test
	public void setGovernorThroughALinkedCore(){
		// Core 1 has no cpufreq of its own, so a governor set on it shows in row 0, the row of
		// core 0's cluster.
		controller.setGovernor(1,"performance");
		assertArrayEquals(new String[]{"performance"},CPU.getGovernorsByType(CPU.TYPE_CURRENT_GOVERNOR)[0]);
	}

	@Test
	public void closeCoreThenOpenCoreSkipsMissingCores(){
		controller.closeCore(2,5);
		// With four cores, 4 and 5 do not exist; closing 2 to 5 still leaves 0 and 1 online, and
		// reopening brings back 2 and 3.
		assertArrayEquals(new int[]{0,1},CPU.getOnlineCores());
		controller.openCore(2,5);
		assertArrayEquals(new int[]{0,1,2,3},CPU.getOnlineCores());
	}
}
