/*
 * Loads a saved text trace file into a two-dimensional Object table, which callers fetch with
 * getData. openDevice reads the whole file, splits it into lines and picks a layout. A probe mode
 * trace is parsed line by line into rows of up to 14 tokens. Other traces have a twelve-line
 * header parsed by readHeader or readHeaderDiff, followed by a tab-separated label line and
 * tab-separated data rows.
 */
package pde.device.lib;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.logging.Level;

import pde.Constants;
import pde.device.lib.IDeviceAccess.IDeviceReader;
import pde.device.lib.IDeviceAccess.PdeDeviceAccessStatus;

public class PdeTxtImageReader implements IDeviceReader
{

	private BufferedReader reader;
	private String txtFile;

	public PdeTxtImageReader(String fileName)
	{
		this.txtFile = fileName;
		reader = null;
	}

	/**
	 * Empty until openDevice replaces it; getData returns whatever the last open produced.
	 */
	Object[][] data = new Object[][]
	{
	};

	public Object[][] getData()
	{

		return data;

	}


	@Override
	public String getDeviceFileName()
	{
		return this.txtFile;
	}

	@Override
	public ArrayList<PdeDevRegister> getPdeDevRegisterList()
	{
		return null;
	}

	@Override
	public int[] getEepromHeader()
	{

		return null;
	}


	@Override
	public ArrayList<PdeCsrEepromAddrPair> getCrsToEepromAddrMap()
	{

		return null;
	}


	@Override
	public PdeDeviceAccessStatus openDevice(PdeDevice dev)
	{
		String line;
		String[] tempArr = new String[]{};
		PdeDeviceAccessStatus status = PdeDeviceAccessStatus.INVALID;
		int rowIndex = 0;
		int colIndex = 0;
		try
		{
			reader = new BufferedReader(new FileReader(this.txtFile));
		}
		catch (FileNotFoundException e)
		{		
			Constants.LOGGER.log(Level.SEVERE, "Exception", e);
			return PdeDeviceAccessStatus.OPEN_ERROR;
		}
		try 
		{
			line = null;
			StringBuilder contents = new StringBuilder(); 
			String tmpStr = null;

			while((tmpStr = reader.readLine()) != null)
			{
				contents.append(tmpStr);
				contents.append(System.getProperty("line.separator"));
			}
			line = contents.toString();

		} 
		catch (IOException ex)
		{
			Constants.LOGGER.log(Level.SEVERE, "File exception", ex);
			return PdeDeviceAccessStatus.OPEN_ERROR;
		}
		finally
		{
			try
			{
				reader.close();
			}
			catch (IOException e)
			{
				Constants.LOGGER.log(Level.SEVERE, "Device close exception", e);
			}
		}


		// Splitting on the same separator appended while reading makes each array entry one line
		// of the file.
		String[] lines = line.split(System.getProperty("line.separator"));
		data = new Object[lines.length][14];
		if (lines[0].startsWith("***Probe Mode Trace"))
		{
			rowIndex = 0;
			for (int i = 1; i<lines.length; i++)
			{
				String tmpline = lines[i].trim();
				if (tmpline.equals("")||tmpline.startsWith("*")||tmpline.startsWith("+"))
				{

				}				
				else if (tmpline.startsWith("-")||tmpline.startsWith("Iteration"))
				{

				}

				else if (tmpline.startsWith("Device"))
				{
					// A Device line gets a row of its own holding the text after the first colon;
					// "Device: X" stores "X" in column 0.
					String[] strs = tmpline.split(":");
					data[rowIndex++][0] = strs[1].trim();
				}
				else
				{
					// Other lines split on single spaces, and the empty pieces left by repeated
					// spaces are dropped, so tokens fill columns from the left.
					String[] strs = tmpline.split(" ");

					colIndex = 0;
					for (int j=0; j<strs.length; j++)
					{
						if (strs[j].trim().equals(""))
						{
						}
						else
						{
							data[rowIndex][colIndex++] = strs[j];

						}		
					}
					rowIndex++;

				}
			}

		}
		else
		{

			String columns [] = lines[13].trim().split("\t");	// get the table column data
			int numCols = columns.length;

			if (numCols <=2)
			{
				closeDevice();
				return PdeDeviceAccessStatus.OPEN_ERROR;
			}
			data = new Object[lines.length-2][numCols];

			if (lines[0].startsWith("Diff"))
			{
				readHeaderDiff(lines);
			}
			else
			{
				readHeader(lines);
			}

			// write table header label to row 12
			for (int i=0; i<numCols; i++)
			{
				data[12][i] = columns[i].trim();
			}

			int i=15;
			int j=13;
			while (i < lines.length)
			{
				try
				{
					tempArr = lines[i].trim().split("\t");
					// A line with a different field count leaves its row null, and exceptions are
					// logged without stopping the loop.
					if (tempArr.length == numCols)
					{
						for (int k=0; k<numCols; k++)
						{
							data[j][k] = tempArr[k];
						}
					}

				}
				catch (Exception ex)
				{
					Constants.LOGGER.log(Level.SEVERE, "Exception", ex);
				}
				i++;
				j++;
			}
		}
		status = PdeDeviceAccessStatus.SUCESS;
		return status;
	}

	@Override
	public PdeDeviceAccessStatus closeDevice()
	{
		try
		{
			reader.close();
		}
		catch (IOException e)
		{
			Constants.LOGGER.log(Level.SEVERE, "Device close exception", e);
		}
		// Returns SUCESS even when close fails; the failure is only logged.
		return PdeDeviceAccessStatus.SUCESS;
	}

	@Override
	public PdeDeviceKey getDeviceKey()
	{
		return null;
	}

	// read PDE form trace header
	public void readHeader(String[] lines)
	{
		String[] tempArr = new String[]{};

		// Each of the first twelve lines stores the text between its first and second dash; "Port
		// - 3" gives "3".
		for (int i=0; i<12; i++)
		{	
			tempArr = lines[i].trim().split("-");		
			data[i][0] = tempArr[1].trim();
		}
	}

	// read PDE diff trace header
	public void readHeaderDiff(String[] lines)
	{
		String[] tempArr = new String[]{};

		for (int i=1; i<12; i++)
		{
			tempArr = lines[i].trim().split(",");
			String[] tempArr1 = tempArr[0].trim().split("-");
			String[] tempArr2 = tempArr[1].trim().split("-");
			data[i-1][0] = tempArr1[1].trim()+","+tempArr2[1].trim();
		}
	}



}
