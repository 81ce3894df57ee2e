/*
 * Keeps a BufferedWriter supplied at construction for writing lists of device registers.
 */
package pde.device.lib;

import java.io.BufferedWriter;

public class PdeDevObjectWriter {
	BufferedWriter sw;
	public PdeDevObjectWriter(BufferedWriter writer) {
			sw = writer;
	}
	
	public void writeRegisterList(PdeDevRegister[] registerList,int width, boolean verbose ){
	
	}

}
