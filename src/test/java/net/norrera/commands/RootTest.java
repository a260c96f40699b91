/*
 * Checks Root against the machine's su: a command's output, the isRooted flag, and a threaded exec
 * whose result reaches a listener.
 */
package net.norrera.commands;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

/**
 * Runs the machine's own su, as root.
 */
public class RootTest{

	@Test
	public void execRunsItsCommandAsRoot(){
		// "id -u" prints the effective user id and a newline, so "0\n" means the command ran as
		// root.
		assertEquals("0\n",new Root().exec("id -u"));
	}

	@Test
	public void isRooted(){
		assertTrue(new Root().isRooted());
	}

	@Test
	public void execInThreadPassesACommandOfSeveralWords() throws Exception{
		final BlockingQueue<String> results=new ArrayBlockingQueue<String>(1);
		new Root().execInThread("echo 888 999",results::add);
		assertEquals("888 999\n",results.poll(10,TimeUnit.SECONDS));
	}
}
