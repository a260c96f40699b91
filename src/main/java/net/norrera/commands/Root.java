/*
 * Runs commands as superuser by wrapping each one in su -c with double quotes and passing it to
 * one Shell, whose environment and timeout settings it forwards.
 */
package net.norrera.commands;

import java.util.HashMap;

public class Root{
	private Shell shell=new Shell();

	public void setenv(String key, String value){
		this.shell.setenv(key, value);
	}

	public void setenvs(HashMap<String, String> envs){
		this.shell.setenvs(envs);
	}

	public void setTimeOut(long timeOut){
		this.shell.setTimeOut(timeOut);
	}

	public String exec(String command){
		// The command is put inside double quotes as is, so callers must escape double quotes,
		// backslashes, $ and backticks themselves, as CPUController.quoteArgument does.
		return this.shell.exec("su -c \""+command+"\"");
	}

	public boolean isRooted() {
        // If the sh process can't start, exec throws IllegalStateException instead of this
        // returning false.
        String result = this.exec("echo 888");
        if(result.indexOf("888")!=-1)return true;
        return false;
    }

    public void execInThread(String command){
		this.shell.execInThread("su -c \""+command+"\"");
	}

	public void execInThread(String command, final OnCommandFinishedListener listener){
		this.shell.execInThread("su -c \""+command+"\"", listener);
	}
}
