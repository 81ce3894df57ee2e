package pde.controls.model.atlas;

/** Enumeration representing supported axi broadcast modes
 */
public enum AXI_BCAST_TYPE {
   /**
    * Broadcast is disabled.
    */
   NONE,
   LANE,
   STATION,
   /**
    * Broadcast is applied at both lane and station level.
    */
   BOTH


}
