package pde.device.lib;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;

public class PdeDevRegisterArray extends PdeDevObject implements Serializable
{

	private static final long serialVersionUID = 1L;

	private int arraySize;

	private ArrayList<PdeDevRegister> registerList;

	public PdeDevRegisterArray(int objId, int count)
	{
		// The name is built from the identifier, e.g. id 7 gives "Array_7".
		super("Array_" + objId, objId);
		this.arraySize = count;
		this.registerList = new ArrayList<PdeDevRegister>();
	}

	
	/**
	 * Expands the array into a flat list of register copies. Each copy has its
	 * absolute address, port address and index shifted by its element position.
	 * 
	 * @return ArrayList<PdeDevRegister>
	 */
	public ArrayList<PdeDevRegister> getRegisterArrayElements()
	{
		// Element i is a copy of every template register, shifted by i times the template span.
		// With 3 templates the span is 12 bytes, so element 2 moves addresses up by 24 and indexes
		// up by 6.
		ArrayList<PdeDevRegister> newFullList = new ArrayList<PdeDevRegister>();
		int translationOffset = this.registerList.size()
				* PdeDevRegister.REG_SIZE_IN_BYTES;

		for (int i = 0; i < this.arraySize; i++)
		{
			for (Iterator<PdeDevRegister> iterator = this.registerList
					.iterator(); iterator.hasNext();)
			{
				PdeDevRegister reg = iterator.next();

				try
				{
					PdeDevRegister reg1 = new PdeDevRegister (reg);

					// An unset absolute address is the all-ones marker; it is not shifted, so it
					// stays invalid.
					Long absoluteAddress = (Long) reg1.getAbsoluteAddress();
					Long portAddress = reg1.getPortAddress();
					
					if (absoluteAddress != PdeDevRegister.AddressInvalid)
						reg1.setAbsoluteAddress(absoluteAddress + translationOffset
								* i);
                    reg1.setPortAddress(portAddress + translationOffset * i);
					reg1.setIndex(reg.getIndex() + i * this.registerList.size());

					newFullList.add(reg1);

				}
				catch (Exception e)
				{
					// A template that fails to copy is left out, so the result can hold fewer than
					// arraySize times the template count.
					e.printStackTrace();
				}
			}

		}

		return newFullList;

	}
	

	public int getArraySize()
	{
		return arraySize;
	}

	public void setArraySize(int size)
	{
		this.arraySize = size;
	}

	public void addRegister(PdeDevRegister reg)
	{
		this.registerList.add(reg);
	}

}
