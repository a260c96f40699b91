import java.util.Arrays;

import net.norrera.commands.Root;
import net.norrera.commands.Shell;
import net.norrera.devices.CPU;
import net.norrera.httputils.HttpUtils;
import net.norrera.httputils.Response;

/**
 * Uses each part of the library as a caller would; the URL to GET is the first argument.
 */
public class Example{
	public static void main(String[] args){
		Shell shell=new Shell();
		shell.setenv("GREETING","hello");
		System.out.print("shell: "+shell.exec("echo $GREETING from $(uname -s)"));
		System.out.println("rooted: "+new Root().isRooted());
		System.out.println("cpu: "+CPU.getName()+", "+CPU.getCoreCounts()+" cores");
		System.out.println("max MHz per cluster: "+Arrays.deepToString(CPU.getFreqsByType(CPU.LEVEL_MHZ,CPU.TYPE_MAX_FREQ)));
		Response response=new HttpUtils().get(args[0]);
		System.out.println("GET "+args[0]+": "+response.getStatusCode()+", "+response.getBytes().length+" bytes");
	}
}
