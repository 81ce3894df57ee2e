package pde.manager;

import java.io.Serializable;
import java.util.Date;

/**
 * This class represents the information of the application.
 * The fields provide access to the application's core information such as version, SDK version, disclaimer and owner.
 */
public class PdeInfo extends PdeInfoBase implements Serializable {

	/** Build time is set when the object is created */
	private Date buildTime = new Date(System.currentTimeMillis());

	/**
	 * The version, SDK version, disclaimer and owner are stored as plain strings with no
	 * validation.
	 */
	private String pdeVersion;

	private String sdkVersion;

	private String pdeDisclamier;

	private String pdeOwner;
	
	/**
	 * @return the pdeVersion
	 * @uml.property  name="pdeVersion"
	 */
	public String getPdeVersion() {
		return pdeVersion;
	}

	/**
	 * @param pdeVersion  the pdeVersion to set
	 * @uml.property  name="pdeVersion"
	 */
	public void setPdeVersion(String pdeVersion) {
		this.pdeVersion = pdeVersion;
	}

	/**
	 * @return the sdkVersion
	 * @uml.property  name="sdkVersion"
	 */
	public String getSdkVersion() {
		return sdkVersion;
	}

	/**
	 * @param sdkVersion  the sdkVersion to set
	 * @uml.property  name="sdkVersion"
	 */
	public void setSdkVersion(String sdkVersion) {
		this.sdkVersion = sdkVersion;
	}

	/**
	 * @return the pdeDisclamier
	 * @uml.property  name="pdeDisclamier"
	 */
	public String getPdeDisclamier() {
		return pdeDisclamier;
	}

	/**
	 * @param pdeDisclamier  the pdeDisclamier to set
	 * @uml.property  name="pdeDisclamier"
	 */
	public void setPdeDisclamier(String pdeDisclamier) {
		this.pdeDisclamier = pdeDisclamier;
	}

	/**
	 * @return the pdeOwner
	 * @uml.property  name="pdeOwner"
	 */
	public String getPdeOwner() {
		return pdeOwner;
	}

	/**
	 * @param pdeOwner  the pdeOwner to set
	 * @uml.property  name="pdeOwner"
	 */
	public void setPdeOwner(String pdeOwner) {
		this.pdeOwner = pdeOwner;
	}

	/**
	 * Get the build time of the application
	 * @return
	 */
	public Date getBuildTime() {
		// This returns the Date instance itself, so callers can mutate it. The value is set when
		// the object is created, or restored from the serialized file.
		return buildTime;
	}
}
