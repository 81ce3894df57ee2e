/*
 * Holds one lane's margin capability values as public, mutable fields that start at false or zero,
 * and renders them through toString as a multi-line text report.
 */
package pde.device.lib.atlas;

/**
 * Gen4 Margin Capability settings from the DPC registers for the particular lane.
 *
 */
public class Gen4MarginCapability {
	/**
	 * Every flag starts false and every count starts zero, so an instance nobody fills in prints
	 * false and 0 throughout.
	 */
	public boolean voltageSupported = false;
	public boolean indUpDownVoltage = false;
	public boolean indLeftRightTiming = false;
	public boolean sampleReportingMethod = false;
	public boolean indErrorSampler = false;

	public int numVoltageSteps = 0;
	public int numTimingSteps = 0;

	public int samplingRateVoltage = 0;
	public int samplingRateTiming = 0;

	public int sampleCount = 0;
	public int maxLanes = 0;

	public int maxTimingOffset = 0;
	public int maxVoltageOffset = 0;

	@Override
	public String toString() {
		// The header goes first, and each field is prefixed with the platform line separator, so
		// the text has no trailing newline.
		StringBuffer buf = new StringBuffer("MARGIN CAP :: ");

		buf.append(System.lineSeparator()+"VoltageSupported = "+voltageSupported);
		buf.append(System.lineSeparator()+"indUpDownVoltage = "+indUpDownVoltage);
		buf.append(System.lineSeparator()+"indLeftRightTiming = "+indLeftRightTiming);
		buf.append(System.lineSeparator()+"sampleReportingMethod = "+sampleReportingMethod);
		buf.append(System.lineSeparator()+"indErrorSampler = "+indErrorSampler);
		buf.append(System.lineSeparator()+"numVoltageSteps = "+numVoltageSteps);
		buf.append(System.lineSeparator()+"numTimingSteps = "+numTimingSteps);
		buf.append(System.lineSeparator()+"samplingRateVoltage = "+samplingRateVoltage);
		buf.append(System.lineSeparator()+"samplingRateTiming = "+samplingRateTiming);
		buf.append(System.lineSeparator()+"sampleCount = "+sampleCount);
		buf.append(System.lineSeparator()+"maxLanes = "+maxLanes);
		buf.append(System.lineSeparator()+"maxTimingOffset = "+maxTimingOffset);
		buf.append(System.lineSeparator()+"maxVoltageOffset = "+maxVoltageOffset);

		// For a fresh instance, the text is "MARGIN CAP :: ", then "VoltageSupported = false" on
		// the next line, ending with "maxVoltageOffset = 0".
		return buf.toString();
	}
}
