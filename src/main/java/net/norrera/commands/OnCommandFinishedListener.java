/*
 * Callback receiving a background command's combined stdout and stderr text.
 */
package net.norrera.commands;

public interface OnCommandFinishedListener
{
	public void onFinished(String result);
}
