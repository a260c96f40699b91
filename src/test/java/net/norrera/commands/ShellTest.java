/*
 * Checks that exec returns stdout ahead of stderr, that environment variables reach the command,
 * that a timeout ends a command, and that execInThread calls its listener on another thread.
 */
package net.norrera.commands;

import static org.junit.Assert.assertEquals;

import java.util.HashMap;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class ShellTest{

	@Test
	public void execGivesStdoutThenStderrAndExportsVariables(){
		Shell shell=new Shell();
		HashMap<String, String> envs=new HashMap<String, String>();
		envs.put("FIRST","one");
		shell.setenvs(envs);
		shell.setenv("SECOND","two");
		// SECOND goes to stderr before FIRST goes to stdout, yet "one" comes first in the result,
		// so stdout is placed ahead of stderr.
		assertEquals("one\ntwo\n",shell.exec("echo $SECOND >&2; echo $FIRST"));
	}

	@Test(timeout=10000)
	public void execEndsWhenTheCommandWritesMoreToStderrThanItsPipeHolds(){
		String result=new Shell().exec("head -c 200000 /dev/zero | tr '\\0' x >&2; echo done");
		// 200000 x's from stderr plus "done\n" from stdout give 200005 characters; the 10-second
		// limit fails the test if exec stalls on a full stderr pipe.
		assertEquals(200005,result.length());
		assertEquals("done\n",result.substring(0,5));
	}

	@Test(timeout=10000)
	public void timeOutEndsACommandThatRunsPastIt(){
		Shell shell=new Shell();
		shell.setTimeOut(500);
		// An empty result means the endless loop was ended once the time set had passed, before
		// "never" was printed.
		assertEquals("",shell.exec("while :; do :; done; echo never"));
	}

	@Test
	public void execInThreadHandsTheResultToItsListenerOnAnotherThread() throws Exception{
		Shell shell=new Shell();
		shell.setenv("WORD","done");
		final Thread caller=Thread.currentThread();
		final BlockingQueue<String> results=new ArrayBlockingQueue<String>(1);
		// The listener prefixes whether its thread differs from the caller's, hence "true" in the
		// expected text.
		shell.execInThread("echo $WORD",result -> results.add((Thread.currentThread()!=caller)+" "+result));
		assertEquals("true done\n",results.poll(10,TimeUnit.SECONDS));
	}
}
