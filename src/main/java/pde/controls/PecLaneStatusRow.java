package pde.controls;

/**
 * Row for lane status
 */
public class PecLaneStatusRow {

  /**
   * Plain holder for one table row; fields default to 0 or null until set.
   */
  private int portNumber;

  private String portType;

  private String linkSpeed;

  private int numberActive;

  private int numberInactive;

  /**
   * @param portNumber
   *          the portNumber to set
   */
  public void setPortNumber(int portNumber) {
    this.portNumber = portNumber;
  }

  /**
   * @return the portNumber
   */
  public int getPortNumber() {
    return portNumber;
  }

  /**
   * @param portType
   *          the portType to set
   */
  public void setPortType(String portType) {
    this.portType = portType;
  }

  /**
   * @return the portType
   */
  public String getPortType() {
    return portType;
  }

  /**
   * @param linkSpeed
   *          the linkSpeed to set
   */
  public void setLinkSpeed(String linkSpeed) {
    this.linkSpeed = linkSpeed;
  }

  /**
   * @return the linkSpeed
   */
  public String getLinkSpeed() {
    return linkSpeed;
  }

  /**
   * @param numberActive
   *          the numberActive to set
   */
  public void setNumberActive(int numberActive) {
    this.numberActive = numberActive;
  }

  /**
   * @return the numberActive
   */
  public int getNumberActive() {
    return numberActive;
  }

  /**
   * @param numberInactive
   *          the numberInactive to set
   */
  public void setNumberInactive(int numberInactive) {
    this.numberInactive = numberInactive;
  }

  /**
   * @return the numberInactive
   */
  public int getNumberInactive() {
    return numberInactive;
  }

}
