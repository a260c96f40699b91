/*
 * Runs a command by starting a sh process and writing to its stdin an export line for each stored
 * variable, then the command, then exit. It reads stdout and stderr until both close, joins them
 * with stdout first, and decodes the result as UTF-8. A positive timeout starts watcher threads
 * that destroy the process after that many milliseconds. The background variants run the same exec
 * on a fresh Shell in their own thread and hand the output to an optional listener.
 */
package net.norrera.commands;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

public class Shell
{
	private HashMap<String, String> envs=new HashMap<String, String>();
	/**
	 * Milliseconds before the process is destroyed; zero or a negative value means no limit.
	 */
	private long timeOut=-1;
	
	public void setTimeOut(long timeOut){
		this.timeOut=timeOut;
	}
	
	public void setenv(String key, String value){
		this.envs.put(key,value);
	}

	public void setenvs(HashMap<String, String> envs){
		// Keeps the caller's map rather than copying it, so later changes on either side are
		// shared, and setenv writes into the caller's map.
		this.envs=envs;
	}

	public String exec(String command){
		ArrayList<Integer> buffer=new ArrayList<Integer>();
		ObserveThread obThread=null;
		ObserveThread commandObThread=null;
		try{
			Process process=Runtime.getRuntime().exec("sh");
			DataOutputStream out=new DataOutputStream(process.getOutputStream());
			Set<String> keySet=this.envs.keySet();
			Iterator<String> iterator=keySet.iterator();
			while(iterator.hasNext()){
				String key=iterator.next();
				// Values are written unquoted, so sh parses any spaces or special characters in
				// them.
				out.write(("export "+key+"="+this.envs.get(key)+"\n").getBytes("UTF-8"));
			}
			if(this.timeOut>0){
				obThread=new ObserveThread(process,this.timeOut);
				obThread.start();
			}
			out.write((command+"\n").getBytes("UTF-8"));
			if(this.timeOut>0){
				// Each watcher sleeps the full timeOut from its own start, so the one started
				// before the command was written normally fires first.
				commandObThread=new ObserveThread(process,this.timeOut);
				commandObThread.start();
			}
			// exit ends sh after the command, and closing stdin signals end of input, so both
			// reads below reach -1.
			out.writeBytes("exit\n");
			out.close();
			// Collect stdout first, then stderr, into one buffer. stderr is drained on its own
			// thread meanwhile, so a command that fills its pipe can't block stdout.
			final ArrayList<Integer> errorBuffer=new ArrayList<Integer>();
			final DataInputStream errorIn=new DataInputStream(process.getErrorStream());
			Thread errorThread=new Thread(){
				@Override
				public void run(){
					try{
						int temp=errorIn.read();
						while(temp!=-1){
							errorBuffer.add(temp);
							temp=errorIn.read();
						}
						errorIn.close();
					}catch(IOException e){}
				}
			};
			errorThread.start();
			try{
				DataInputStream in=new DataInputStream(process.getInputStream());
				int temp = in.read();
				while(temp!=-1){
					buffer.add(temp);
					temp=in.read();
				}
				in.close();
			}catch(IOException e){}
			// join ensures every stderr byte is in errorBuffer before it is appended after stdout.
			errorThread.join();
			buffer.addAll(errorBuffer);

			byte[] data=new byte[buffer.size()];
			for(int i=0;i<data.length;i++){
				// read returns 0 to 255, and byteValue keeps the raw byte, e.g. 200 becomes -56.
				data[i]=buffer.get(i).byteValue();
			}
			process.waitFor();
			// Stops the watchers so they can't destroy the process after a normal finish.
			if(obThread!=null){
				obThread.interrupt();
			}
			if(commandObThread!=null){
				commandObThread.interrupt();
			}
			return new String(data, "UTF-8");
		}catch (Exception e){
			e.printStackTrace();
			// Any failure, including an interrupted wait, surfaces as IllegalStateException
			// carrying only the cause's text.
			throw new IllegalStateException(e.toString());
		}
	}

	public void execInThread(String command){
		execInThread(command, null);
	}

	public void execInThread(String command, OnCommandFinishedListener listener){
		ExecThread thread=new ExecThread();
		thread.prepare(command, listener);
		thread.start();
	}

	// Kills the process once the timeout has elapsed
	private class ObserveThread extends Thread{
		private Process process=null;
		private long timeOut=0;

		public ObserveThread(Process process,long timeOut){
			this.process=process;
			this.timeOut=timeOut;
		}

		@Override
		public void run(){
			try{
				// An interrupt during sleep lands in the catch, so destroy is skipped.
				sleep(timeOut);
				process.destroy();
			}catch(Exception e){}
		}
	}

	/**
	 * Each run gets its own Shell with a copy of envs taken when the thread is made; timeOut is read
	 * when run starts.
	 */
	private class ExecThread extends Thread{
		private HashMap<String, String> envs=new HashMap<String, String>(Shell.this.envs);
		private String command=null;
		private OnCommandFinishedListener listener=null;
		
		public void prepare(String command, OnCommandFinishedListener listener){
			this.command=command;
			this.listener=listener;
		}
		
		@Override
		public void run(){
			Shell shell=new Shell();
			shell.setenvs(envs);
			shell.setTimeOut(timeOut);
			if(listener!=null){
				// The listener is called on this background thread, not on the thread that called
				// execInThread.
				listener.onFinished(shell.exec(this.command));
			}else{
				shell.exec(this.command);
			}
		}
	}
}
